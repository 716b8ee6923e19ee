/*
 * Adapts the factory's random generator to java.util.Random, so code that expects a Random draws
 * its values from it.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Random;

public class PrngInterfaceWrapper extends Random {

    private CryptoAlgorithmFactory algs;

    PrngInterfaceWrapper(CryptoAlgorithmFactory algs) {
        this.algs = algs;
    }

    @Override
    protected int next(int bits) {
        byte[] bytes = new byte[4];
        algs.generateRandom(bytes);
        // Reads the four bytes little-endian and keeps the low bits bits. bits 8 gives 0..255, and
        // bits 32 keeps the full value through the long mask.
        int val = ((bytes[3] & 0xff) << 24) | ((bytes[2] & 0xff) << 16) | ((bytes[1] & 0xff) << 8) | (bytes[0] & 0xff);
        return (int) (val & ((1L << bits) - 1));
    }

    @Override
    public void nextBytes(byte[] data) {
        // Fills the whole array directly instead of going through next.
        algs.generateRandom(data);
    }

}
