/*
 * Caches the detected country code in a volatile static: init sets it, and getCurrentCountryIso
 * detects it lazily on first use.
 */
package lib.base.calls.setup;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Works out the country the phone is in, which the call screens format and look up numbers with:
 * the network's country, else the SIM's, else the locale's.
 */
public class CallsSetup {
    private static volatile String countryIso;

    public static void init(Context context) {
        countryIso = detectCountryIso(context);
    }

    public static String getCurrentCountryIso(Context context) {
        // Nothing locks here, so two first callers may both detect; the last write wins.
        if (countryIso == null) {
            init(context);
        }
        return countryIso;
    }

    private static String detectCountryIso(Context context) {
        String iso = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            iso = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = telephonyManager.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        // Always upper case with Locale.US, e.g. a network ISO of "us" becomes "US"; when all
        // sources are empty the locale's country is used, so the result is never null.
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }
}
