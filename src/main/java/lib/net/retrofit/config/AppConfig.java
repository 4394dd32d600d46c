package lib.net.retrofit.config;

public class AppConfig {
    /**
     * Read once by RetrofitFactory at class load. RetrofitFactory.init overwrites it.
     */
    public static String baseUrl = "";

    /**
     * Where every backend request goes, e.g. "http://127.0.0.1:8080": null keeps the addresses
     * the code names. Read at each request, so it may be set after the app has started.
     */
    public static volatile String backendUrl = null;

    /**
     * The url with its scheme, host and port replaced by backendUrl when that is set.
     */
    public static String resolve(String url) {
        String backend = backendUrl;
        int host = url == null ? -1 : url.indexOf("://");
        if (backend == null || host < 0) {
            return url;
        }
        int path = url.indexOf('/', host + 3);
        return backend + (path < 0 ? "/" : url.substring(path));
    }
}
