/*
 * Keeps one process-wide instance, built from the first context passed in, and touches the country
 * list and the default avatar once so later lookups hit warm caches.
 */
package com.prinono.callfree.util;

import android.content.Context;

import com.textfun.text.free.call.R;

/**
 * Warms the resource caches off the main thread at start-up, so the first screens open faster:
 * the country list and the default avatar.
 */
public class ResourcePreloader {
    private static volatile ResourcePreloader instance;

    private final Context context;
    private volatile boolean preloaded;

    private ResourcePreloader(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity; the
        // given context is kept only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ResourcePreloader getInstance(Context context) {
        if (instance == null) {
            // Double-checked locking: the volatile field plus the second null check inside the
            // lock make sure only one instance is built. Contexts passed in later calls are
            // ignored.
            synchronized (ResourcePreloader.class) {
                if (instance == null) {
                    instance = new ResourcePreloader(context);
                }
            }
        }
        return instance;
    }

    /** Runs once per process; later calls return at once. */
    public void preload() {
        if (preloaded) {
            return;
        }
        // The flag is set before the work, so a call made while loading is under way returns
        // without waiting for it.
        preloaded = true;
        // The results are discarded; only the caching side effect is wanted.
        CallUtils.getCountryCodes(context);
        context.getResources().getDrawable(R.drawable.ic_default_head_big);
    }
}
