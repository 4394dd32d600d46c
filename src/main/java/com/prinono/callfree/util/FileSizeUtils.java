/*
 * Walks a path recursively and adds up the lengths of all plain files beneath it, then converts
 * the byte total into the chosen binary unit and rounds it to two decimals.
 */
package com.prinono.callfree.util;

import java.io.File;

/**
 * Sizes of files and folders in a chosen unit.
 */
public class FileSizeUtils {
    public static final int SIZE_TYPE_B = 1;
    public static final int SIZE_TYPE_KB = 2;
    public static final int SIZE_TYPE_MB = 3;
    public static final int SIZE_TYPE_GB = 4;

    /**
     * The size of the file, or of everything in the folder, in the unit given by sizeType
     * (1 bytes, 2 KB, 3 MB, 4 GB), rounded to two decimals. A missing path gives 0.
     */
    public static double getFileSize(String path, int sizeType) {
        if (path == null) {
            return 0;
        }
        long bytes = sizeOf(new File(path));
        double value;
        // Any sizeType other than 2, 3 or 4 falls to the default and gives plain bytes.
        switch (sizeType) {
            case SIZE_TYPE_KB:
                // Units are powers of 1024, so 1536 bytes in KB is 1.5.
                value = bytes / 1024d;
                break;
            case SIZE_TYPE_MB:
                value = bytes / (1024d * 1024d);
                break;
            case SIZE_TYPE_GB:
                value = bytes / (1024d * 1024d * 1024d);
                break;
            default:
                value = bytes;
                break;
        }
        // Rounds half up to two places: 1,500,000 bytes in MB is 1.43051..., which times 100
        // rounds to 143 and gives 1.43.
        return Math.round(value * 100d) / 100d;
    }

    private static long sizeOf(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        // listFiles returns null when a folder cannot be listed, and such a folder counts as 0.
        // Folders add nothing of their own; only files add to the total.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }
}
