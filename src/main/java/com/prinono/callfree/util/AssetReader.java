/*
 * Loads one bundled asset whole into memory and decodes it as UTF-8, turning any read failure into
 * an empty string.
 */
package com.prinono.callfree.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads text files bundled in the app's assets.
 */
public class AssetReader {

    /** The whole file as UTF-8 text, or "" when it is missing or unreadable. */
    public static String readAssetText(Context context, String fileName) {
        // Try-with-resources closes the stream on success and on failure alike.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read signals the end of the stream with -1.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
