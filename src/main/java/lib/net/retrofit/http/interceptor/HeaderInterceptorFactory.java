package lib.net.retrofit.http.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds the interceptor RetrofitFactory puts on every request: the backend answers in JSON, so
 * each request that names no Accept header asks for it.
 */
public class HeaderInterceptorFactory {

    public Interceptor create() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                if (request.header("Accept") == null) {
                    request = request.newBuilder().header("Accept", "application/json").build();
                }
                return chain.proceed(request);
            }
        };
    }
}
