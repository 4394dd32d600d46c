/*
 * Builds and holds one shared Retrofit whose OkHttp client carries TLS settings, a disk cache with
 * an offline interceptor, body logging, a header interceptor, timeouts and connection retry. init
 * must run before the first getInstance, because the constructor runs applyDefaults, which reads
 * the static context for the cache directory and the static baseUrl for Retrofit. Each setter
 * changes only the shared OkHttp builder. buildRetrofit builds a new client from it, and
 * createService must follow a build so the service uses the current Retrofit. subscribeWithRetry
 * runs an Observable on the io scheduler and delivers its results on the main thread.
 */
package lib.net.retrofit.http;

import android.content.Context;
import android.util.Log;

import lib.net.retrofit.config.AppConfig;
import lib.net.retrofit.http.interceptor.HeaderInterceptorFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory<H> {
    private static RetrofitFactory instance;
    private OkHttpClient.Builder clientBuilder;
    public String cacheDirName = "Cache";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
     */
    private long cacheSize = 50 * 1024 * 1024;
    public static Context context;
    /**
     * Passed to retry, so a failing call is resubscribed up to 3 times, 4 attempts in all.
     */
    private int retryCount = 3;
    private int connectTimeout = 30;
    private int readTimeout = 30;
    private Retrofit retrofit;
    private H service;
    private int writeTimeout = 30;
    /**
     * Copied from AppConfig.baseUrl when the class loads and replaced by init; Retrofit rejects a
     * value it cannot parse as an HTTP URL at each buildRetrofit.
     */
    public static String baseUrl = AppConfig.baseUrl;

    private RetrofitFactory() {
        applyDefaults();
    }

    public static RetrofitFactory getInstance() {
        if (instance == null) {
            instance = new RetrofitFactory();
        }
        return instance;
    }

    /**
     * Context and URL are stored before getInstance, so a first construction here configures the
     * cache and Retrofit with them; an instance that already exists keeps its Retrofit until
     * buildRetrofit runs again.
     */
    public static RetrofitFactory init(Context context, String baseUrl) {
        RetrofitFactory.context = context;
        AppConfig.baseUrl = baseUrl;
        RetrofitFactory.baseUrl = baseUrl;
        return getInstance();
    }

    public RetrofitFactory buildRetrofit() {
        // clientBuilder.build() takes the builder's current settings, so setters called afterwards
        // reach requests only after another buildRetrofit.
        this.retrofit = new Retrofit.Builder()
                .client(this.clientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .build();
        Log.e("->RetrofitFactory", "BuildRetrofit@90 -->  " + this.retrofit.baseUrl());
        return this;
    }

    /**
     * Starts from a new OkHttp builder, so calling this again drops earlier builder changes, while
     * the stored timeout fields are reapplied. Interceptors run in the order added: cache, then
     * logging, then headers.
     */
    public RetrofitFactory applyDefaults() {
        this.clientBuilder = new OkHttpClient.Builder();
        setSocketFactory(SslUtil.createSocketFactory());
        setHostnameVerifier(SslUtil.createHostnameVerifier());
        configureCache();
        configureLogging();
        setReadTimeout(this.readTimeout);
        setWriteTimeout(this.writeTimeout);
        setConnectTimeout(this.connectTimeout);
        addHeaderInterceptor();
        setRetryOnConnectionFailure(true);
        buildRetrofit();
        return this;
    }

    /**
     * Needs a built Retrofit; the service that getService returns stays null until this runs.
     */
    public RetrofitFactory createService(Class<H> mClass) {
        if (isDisabled()) {
            return this;
        }
        this.service = this.retrofit.create(mClass);
        return this;
    }

    public RetrofitFactory addHeaderInterceptor() {
        if (isDisabled()) {
            return this;
        }
        this.clientBuilder.addInterceptor(new HeaderInterceptorFactory().create());
        return this;
    }

    public RetrofitFactory configureCache() {
        if (isDisabled()) {
            return this;
        }
        Cache myCache = new Cache(new File(context.getExternalCacheDir(), this.cacheDirName), this.cacheSize);
        Interceptor interceptor = new Interceptor() {
            public  Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // Without a connection the request is answered from the cache.
                if (!NetworkChecker.from(RetrofitFactory.context).isConnected()) {
                    Request.Builder requestBuilder = request.newBuilder();
                    // When nothing suitable is stored, a FORCE_CACHE request gets OkHttp's 504
                    // response instead of going to the network.
                    requestBuilder.cacheControl(CacheControl.FORCE_CACHE);
                    request = requestBuilder.build();
                }
                Response originalResponse = chain.proceed(request);
                // Connectivity is checked again after the response, so the header chosen matches
                // the state at that moment; online, 2419200 s allows 28 days of staleness. As an
                // application interceptor, these headers reach the caller after OkHttp's cache has
                // handled the response.
                if (!NetworkChecker.from(RetrofitFactory.context).isConnected()) {
                    Response.Builder responseBuilder = originalResponse.newBuilder();
                    responseBuilder.header("Cache-Control", "public, max-age=" + 0);
                    responseBuilder.removeHeader(RetrofitFactory.this.cacheDirName);
                    originalResponse = responseBuilder.build();
                } else {
                    Response.Builder responseBuilder = originalResponse.newBuilder();
                    responseBuilder.header("Cache-Control", "public, only-if-cached, max-stale=" + 2419200);
                    responseBuilder.removeHeader(RetrofitFactory.this.cacheDirName);
                    originalResponse = responseBuilder.build();
                }
                return originalResponse;
            }
        };
        this.clientBuilder.cache(myCache).addInterceptor(interceptor);
        return this;
    }

    public RetrofitFactory configureLogging() {
        if (isDisabled()) {
            return this;
        }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            public void log(String message) {
                Log.d("RetrofitFactory", "Logging" + message);
            }
        });
        // BODY level logs headers and full bodies of requests and responses at debug level under
        // the "RetrofitFactory" tag.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        this.clientBuilder.addInterceptor(logging);
        return this;
    }

    public H getService() {
        if (isDisabled()) {
            return null;
        }
        return this.service;
    }

    public RetrofitFactory setRetryOnConnectionFailure(boolean retry) {
        if (isDisabled()) {
            return this;
        }
        this.clientBuilder.retryOnConnectionFailure(retry);
        return this;
    }

    public RetrofitFactory setReadTimeout(int readTimeout) {
        if (isDisabled()) {
            return this;
        }
        this.readTimeout = readTimeout;
        this.clientBuilder.readTimeout(readTimeout, TimeUnit.SECONDS);
        return this;
    }

    public RetrofitFactory setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        if (isDisabled()) {
            return this;
        }
        this.clientBuilder.hostnameVerifier(hostnameVerifier);
        return this;
    }

    public RetrofitFactory setWriteTimeout(int writeTimeout) {
        if (isDisabled()) {
            return this;
        }
        this.writeTimeout = writeTimeout;
        this.clientBuilder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        return this;
    }

    public RetrofitFactory setSocketFactory(SSLSocketFactory sslSocketFactory) {
        if (isDisabled()) {
            return this;
        }
        this.clientBuilder.sslSocketFactory(sslSocketFactory);
        return this;
    }

    public RetrofitFactory setConnectTimeout(int connectTimeout) {
        if (isDisabled()) {
            return this;
        }
        this.connectTimeout = connectTimeout;
        this.clientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        return this;
    }

    public <T> void subscribeWithRetry(Observable<T> call, DisposableObserver<T> observer) {
        // Work and disposal run on the io scheduler and results reach the observer on the main
        // thread; retry sits after observeOn, so each resubscription reruns the whole upstream
        // call.
        call.subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).retry(this.retryCount).subscribe(observer);
    }

    /**
     * Always false, so every guarded method carries on.
     */
    public boolean isDisabled() {
        return false;
    }
}
