/*
 * One shared Gson instance, which is thread-safe, serves all conversions in both directions using
 * its default reflection-based mapping.
 */
package lib.http.core.json;

import com.google.gson.Gson;

/**
 * Gson parsing of backend replies. A null or empty reply gives null; malformed JSON throws
 * Gson's JsonSyntaxException, which the callers catch.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }
}
