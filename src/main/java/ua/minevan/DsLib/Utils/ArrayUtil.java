/*
 * Small byte-array and string helpers: in-place reversal of byte order or of the bits inside each
 * byte, zero-filling, resizing and UTF-16BE encoding.
 */
package ua.minevan.DsLib.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ArrayUtil {
    /**
     * Reverses the byte order in place.
     */
    public static void reverse(byte[] a) {
        // The indexes meet in the middle, so an odd-length array keeps its middle byte and an
        // empty array is left alone; a null array throws NullPointerException.
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            byte t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /**
     * Zero-fills the array; null is ignored.
     */
    public static void clear(byte[] a) {
        if (a != null) Arrays.fill(a, (byte) 0);
    }

    /**
     * A copy truncated or zero-padded at the end to len bytes.
     */
    public static byte[] resizeOf(byte[] a, int len) {
        // A negative len throws NegativeArraySizeException; len 0 gives an empty array.
        return Arrays.copyOf(a, len);
    }

    /**
     * UTF-16BE octets of the string, with no byte order mark and no terminator.
     */
    public static byte[] AsBigEndianUnicode(String s) {
        return s.getBytes(StandardCharsets.UTF_16BE);
    }

    /**
     * Reverses the bit order inside each byte, in place: bit i of the string becomes bit i of the
     * little-endian number.
     */
    public static void bitReverse(byte[] a) {
        for (int i = 0; i < a.length; i++) {
            // Integer.reverse puts the eight reversed bits in the top byte and >>> 24 brings them
            // down: 0x06 (00000110) becomes 0x60 (01100000), and 0x01 becomes 0x80.
            a[i] = (byte) (Integer.reverse(a[i] & 0xFF) >>> 24);
        }
    }
}
