/*
 * Each create call returns a new OkHttp interceptor that may rewrite the request twice before
 * passing it on: adding Accept when absent, then replacing the URL with AppConfig.resolve's
 * answer.
 */
package lib.net.retrofit.http.interceptor;

import java.io.IOException;

import lib.net.retrofit.config.AppConfig;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds the interceptor RetrofitFactory puts on every request: the backend answers in JSON, so
 * each request that names no Accept header asks for it; with AppConfig.backendUrl set, the
 * request goes there.
 */
public class HeaderInterceptorFactory {

    public Interceptor create() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // An Accept header set by the caller is kept as is.
                if (request.header("Accept") == null) {
                    request = request.newBuilder().header("Accept", "application/json").build();
                }
                String url = request.url().toString();
                String resolved = AppConfig.resolve(url);
                // Only a URL that resolve changed is rebuilt; HttpUrl.get throws
                // IllegalArgumentException if the resolved string is not a valid http or https
                // URL, failing the call.
                if (!resolved.equals(url)) {
                    request = request.newBuilder().url(HttpUrl.get(resolved)).build();
                }
                return chain.proceed(request);
            }
        };
    }
}
