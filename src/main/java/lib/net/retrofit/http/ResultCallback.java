/*
 * Receives a request's outcome: response text, or error type and cause.
 */
package lib.net.retrofit.http;

public interface ResultCallback {
    void onFault(String errorType, Throwable th);

    void onSuccess(String response);
}
