/*
 * Static helpers for the cache code: main-thread checks, hex encoding of byte arrays, bitmap byte
 * counts, dimension checks and small collection factories. The hex path writes into one shared
 * character buffer, so toHexString holds its lock for the whole conversion.
 */
package app.cache.io;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

public final  class Util {

    public static void assertMainThread(){
        if(!isOnMainThread()){
            // Throws IllegalArgumentException whenever the current thread's looper is not the main
            // looper.
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Each byte takes two chars, so this buffer holds the hex for up to 32 bytes; the whole array
     * is turned into the returned string.
     */
    private static final char[] TEMP_CHARS = new char[64];

    private static String bytesToHex(byte[] bytes, char[] chars) {
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            // Example: byte 0xA7 gives v 167; the high nibble 10 maps to 'a' and the low nibble 7
            // maps to '7'.
            chars[i * 2 + 1] = HEX_DIGITS[v & 0xF];
        }
        return new String(chars);
    }

    public static <T> Queue<T> newQueue(int size) {
        return new ArrayDeque<T>(size);
    }


    public static int getBitmapByteSize(int width, int height, Bitmap.Config config) {
        // Example: 100 by 50 with RGB_565 gives 100 * 50 * 2 = 10000 bytes.
        return width * height * getBytesPerPixel(config);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapAllocationByteCount(Bitmap bitmap) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return bitmap.getAllocationByteCount();
            } catch (NullPointerException e) {
                // fall back to the row-based size below
            }
        }
        // Used below KitKat, or when getAllocationByteCount threw a NullPointerException: the row
        // count times the bytes per row.
        return bitmap.getHeight() * bitmap.getRowBytes();
    }

    @SuppressWarnings("deprecation")
    private static int getBytesPerPixel(Bitmap.Config config) {
        // A null config is treated as ARGB_8888.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        int bytesPerPixel;
        switch (config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
            case ARGB_4444:
                bytesPerPixel = 2;
                break;
            case ARGB_8888:
            default:
                bytesPerPixel = 4;
        }
        return bytesPerPixel;
    }

    public static <T> List<T> copyAsList(Collection<T> other) {
        List<T> result = new ArrayList<T>(other.size());
        for (T o : other) {
            result.add(o);
        }
        return result;
    }


    public static boolean isNotOnMainThread() {
        return !isOnMainThread();
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isValidDimensions(int width, int height) {
        return isValidDimension(width) && isValidDimension(height);
    }

    private static boolean isValidDimension(int dimen) {
        // Integer.MIN_VALUE is accepted alongside any positive value.
        return dimen > 0 || dimen == Integer.MIN_VALUE;
    }

    public static String toHexString(byte[] bytes) {
        synchronized (TEMP_CHARS) {
            return bytesToHex(bytes, TEMP_CHARS);
        }
    }


}
