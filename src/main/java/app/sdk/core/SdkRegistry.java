/*
 * Deduplicates modules by class rather than by instance. A class is recorded only after initialize
 * returns, so a module that throws is tried again on the next register.
 */
package app.sdk.core;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers SDK modules: each is initialized when registered, once per module class. Needs the
 * default FirebaseApp to be initialized first.
 */
public final class SdkRegistry {
    private static final List<Class<?>> REGISTERED = new ArrayList<>();

    private SdkRegistry() {
    }

    public static synchronized void register(SdkModule module) {
        if (module == null || REGISTERED.contains(module.getClass())) {
            return;
        }
        // FirebaseApp.getInstance throws IllegalStateException when the default app is not
        // initialized, and the module class is then not recorded.
        module.initialize(FirebaseApp.getInstance().getApplicationContext());
        REGISTERED.add(module.getClass());
    }
}
