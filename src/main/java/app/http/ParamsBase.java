/*
 * Extends AsyncHttpClient so that its POST path merges stored base parameters into each request,
 * then sends it to the URL passed through AppConfig.resolve. addParam and post share baseParams
 * under the map's own lock, so a parameter added concurrently is either wholly in a given request
 * or wholly out of it. release and cancelRequests only forward to the library's cancellation
 * calls.
 */
package app.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import lib.net.retrofit.config.AppConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AsyncHttpClient with base parameters: each value given to addParam is sent with every
 * later POST as a form parameter (unless the request's own params already have that name),
 * until replaced by another addParam with the same name.
 */
public class ParamsBase extends AsyncHttpClient {

    /**
     * Insertion-ordered, so base params are added in the order they were first added; replacing a
     * value keeps its original position.
     */
    private final Map<String, String> baseParams = new LinkedHashMap<>();

    /**
     * @param fixNoHttpResponseException whether to work around NoHttpResponseException on
     *                                   ports other than 80 and 443
     */
    public ParamsBase(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }

    public void addParam(String name, String value) {
        synchronized (baseParams) {
            baseParams.put(name, value);
        }
    }

    @Override
    public RequestHandle post(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        // A caller's RequestParams object receives the base params itself; null is replaced by a
        // fresh one.
        RequestParams merged = params != null ? params : new RequestParams();
        synchronized (baseParams) {
            for (Map.Entry<String, String> e : baseParams.entrySet()) {
                // The request's own value wins over a base param of the same name.
                if (!merged.has(e.getKey())) {
                    merged.put(e.getKey(), e.getValue());
                }
            }
        }
        return super.post(context, AppConfig.resolve(url), merged, responseHandler);
    }

    /** Cancels the requests this client started for the given context. */
    public void release(Context context, boolean mayInterruptIfRunning) {
        cancelRequests(context, mayInterruptIfRunning);
    }

    /** Cancels every pending request of this client. */
    public void cancelRequests(boolean mayInterruptIfRunning) {
        cancelAllRequests(mayInterruptIfRunning);
    }
}
