/*
 * Persists a token in the plivo_refs shared preferences, using a Context that callers must first
 * place in config under sharedContext. getToken and setToken both reload that context and its
 * preferences on every call, so config needs the context before either one runs. A missing token
 * reads as an empty string.
 */
package com.prinono.callfree.modules.plivo;

import android.content.Context;
import android.content.SharedPreferences;

import com.plivo.endpoint.Endpoint;

import java.util.HashMap;

public class PlivoSession {
    private static SharedPreferences sharedPreferences;
    private static Context sharedContext;
    /**
     * Shared mutable settings map that starts with enableTracking set to true; sharedContext must
     * hold a Context before any token access.
     */
    static public HashMap<String, Object> config = new HashMap<String, Object>() {{
        put("enableTracking", true);
    }};

    public static String getToken() {
        sharedContext = (Context) config.get("sharedContext");
        sharedPreferences = sharedContext.getSharedPreferences("plivo_refs", 0);
        String plivoToken = sharedPreferences.getString("token", "");
        return  plivoToken; // returns the defaultValue i.e "" if not found
    }

    static void setToken(String token) {
        sharedContext = (Context) config.get("sharedContext");
        sharedPreferences = sharedContext.getSharedPreferences("plivo_refs", 0);
        sharedPreferences.edit().putString("token", token).apply();
    }

    static void setTrackingEnabled(boolean enabled) {
    }

    static void setEndpoint(Endpoint endpoint){
    }
}
