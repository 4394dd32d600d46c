/*
 * A per-call wrapper around a context that asks ConnectivityManager for the active network; no
 * network, no manager or a null context all read as disconnected.
 */
package lib.net.retrofit.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a usable network connection, for the cache interceptor of
 * RetrofitFactory.
 */
public class NetworkChecker {
    private final Context context;

    private NetworkChecker(Context context) {
        this.context = context;
    }

    public static NetworkChecker from(Context context) {
        return new NetworkChecker(context);
    }

    public boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Connected means the active network can carry traffic now, not that the backend is
        // reachable.
        return info != null && info.isConnected();
    }
}
