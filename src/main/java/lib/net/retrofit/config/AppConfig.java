package lib.net.retrofit.config;

public class AppConfig {
    /**
     * Read once by RetrofitFactory at class load. RetrofitFactory.init overwrites it.
     */
    public static String baseUrl = "";
}
