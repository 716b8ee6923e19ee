/*
 * Joins and splits file paths through java.io.File, using the platform separator.
 */
package ua.minevan.DsLib.Utils;

import java.io.File;

public class PathUtil {
    public static String combine(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /**
     * The folder that holds the file, without a trailing separator; "" when the name has none.
     */
    public static String getDirectoryName(String file) {
        // For example, "a/b.txt" gives "a" and "b.txt" gives "".
        String parent = new File(file).getParent();
        return parent == null ? "" : parent;
    }
}
