/*
 * Logs install-related analytics events, two of them only once. For each once-only event, a
 * SettingsStore boolean defaulting to true marks it as still pending; the first tracked call logs
 * the event and sets the flag to false. resetFirstOpen sets both flags to false, so afterwards the
 * once-only events are not logged. trackNewInstall and trackUpdate log on every call.
 */
package app.util;

import android.content.Context;

import com.prinono.callfree.util.SettingsStore;

public class FirstOpenTracker {

    public static void resetFirstOpen(){
        SettingsStore.getInstance().putBoolean("pref_bool_first_open_service", false);
        SettingsStore.getInstance().putBoolean("pref_bool_first_open_activity", false);
    }

    public static boolean isFirstOpenActivity(){
        return SettingsStore.getInstance().getBoolean("pref_bool_first_open_activity",true);
    }

    public static void trackFirstActivityOpen(Context context) {
        boolean isFirstTime = SettingsStore.getInstance().getBoolean("pref_bool_first_open_activity",true);
        if(isFirstTime) {
            AnalyticsTracker.logEvent(context, "install_activity_open");
            // Cleared after logging, so a later call reads false and logs nothing.
            SettingsStore.getInstance().putBoolean("pref_bool_first_open_activity", false);
        }
    }

    public static void trackNewInstall(Context context) {
        AnalyticsTracker.logEvent(context, "install_new");
    }

    public static void trackFirstServiceOpen(Context context) {
        boolean isFirstTime = SettingsStore.getInstance().getBoolean("pref_bool_first_open_service",true);
        if(isFirstTime) {
            AnalyticsTracker.logEvent(context, "install_service_open");
            SettingsStore.getInstance().putBoolean("pref_bool_first_open_service", false);
        }
    }

    public static void trackUpdate(Context context) {
        AnalyticsTracker.logEvent(context, "install_update");
    }

}
