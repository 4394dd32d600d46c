/*
 * Robolectric calls reset on each ShadowProvider after every test; this one clears the listed
 * static and singleton state by reflection, then the common user and the test purchases.
 */
package com.prinono.callfree;

import com.android.billingclient.api.TestPurchases;
import com.common.firebase.database.CommonUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prinono.callfree.prefs.SharedPreferenceManager;
import com.prinono.callfree.util.SettingsStore;
import com.tencent.mmkv.MMKV;

import app.config.RemoteConfigManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * After each test, drops what the app keeps in static fields across Application instances (the
 * preference stores and their caches, the signed-in user, the event bus, Remote Config), so the
 * next test's app starts as a fresh install, as a new process would. Robolectric runs every test
 * in one sandbox (one class loader), where those fields would otherwise outlive the test.
 * Registered in META-INF/services/org.robolectric.internal.ShadowProvider; it shadows nothing.
 */
public class FreshInstall implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        // With no application instance there is nothing to clear, so the reflective steps that
        // call getInstance are not reached.
        if (CallFreeApplication.getInstance() == null) {
            return;
        }
        // The fields are private to their classes; a missing name throws NoSuchFieldException,
        // rethrown as IllegalStateException so the run fails instead of carrying state into the
        // next test.
        try {
            ((Map<?, ?>) field(MMKV.class, "INSTANCES").get(null)).clear();
            ((Map<?, ?>) field(SharedPreferenceManager.class, "preferences").get(SharedPreferenceManager.getInstance())).clear();
            field(SettingsStore.class, "mode").setInt(SettingsStore.getInstance(), -1);
            // Nulling the default EventBus makes the next getDefault build a new bus, with no
            // subscribers left from the previous test.
            field(EventBus.class, "defaultInstance").set(null, null);
            // Nulled so that no object from this test can be reached through these static fields.
            field(RemoteConfigManager.class, "instance").set(null, null);
            field(FirebaseRemoteConfig.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CommonUser.clearCommonUser();
        TestPurchases.clearOwnedPurchases(); // Play's account, like the install, starts with nothing
    }

    /** The field, made accessible. */
    public static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on cls itself, not inherited ones.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Override
    public String[] getProvidedPackageNames() {
        // Empty: this provider names no packages to instrument and supplies no shadows.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
