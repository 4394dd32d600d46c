/*
 * Replaces Robolectric's StatFs shadow so that a path with no registered stats reports the host's
 * real disk sizes. Both the constructor and restat let the parent look up registered stats first.
 * Only when that yields zero blocks are the host's sizes registered for the path and read again.
 */
package com.prinono.callfree;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * StatFs under Robolectric reports the host's disk for a path no test registered stats for
 * (Robolectric's own reports an empty disk, which gives CallFreeApplication a Glide disk cache
 * of size 0 that fails when the app starts again in the same JVM). Set in robolectric.properties.
 */
@Implements(StatFs.class)
public class HostStatFs extends ShadowStatFs {

    @Override
    @Implementation
    protected void __constructor__(String path) {
        super.__constructor__(path);
        useHostDisk(path);
    }

    @Override
    @Implementation
    protected void restat(String path) {
        super.restat(path);
        useHostDisk(path);
    }

    private void useHostDisk(String path) {
        // A count of zero means no stats were registered for this path, so paths that a test
        // registered keep their own values.
        if (super.getBlockCount() == 0) {
            File dir = new File(path);
            registerStats(path, blocks(dir.getTotalSpace()), blocks(dir.getFreeSpace()), blocks(dir.getUsableSpace()));
            // Re-reads the path so that the getters return the stats that were just registered.
            super.restat(path);
        }
    }

    private static int blocks(long bytes) {
        // Divides by the shadow's BLOCK_SIZE and clamps at Integer.MAX_VALUE because registerStats
        // takes ints, so a very large host disk reports the maximum and never a wrapped negative
        // count.
        return (int) Math.min(Integer.MAX_VALUE, bytes / BLOCK_SIZE);
    }
}
