/*
 * Reads each Retrofit response body into a string on the observer's thread and forwards it to
 * ResultCallback.onSuccess; a read failure and any stream error both reach onFault with a message.
 * A null callback receives nothing.
 */
package lib.net.retrofit.http;

import java.io.IOException;

import io.reactivex.observers.DisposableObserver;
import okhttp3.ResponseBody;

/**
 * The observer handed to RetrofitFactory.subscribeWithRetry and ApiRequests: it reads each reply
 * body as text and passes it to the ResultCallback, and passes any failure to onFault.
 */
public class ApiCallback extends DisposableObserver<ResponseBody> {
    private final ResultCallback callback;

    public ApiCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onNext(ResponseBody body) {
        String text;
        try {
            // string() reads the whole body; finally closes it whether or not reading worked,
            // releasing the connection.
            text = body.string();
        } catch (IOException e) {
            onError(e);
            return;
        } finally {
            body.close();
        }
        if (callback != null) {
            callback.onSuccess(text);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (callback != null) {
            // Exceptions without a message, e.g. a bare IOException, are reported by their simple
            // class name.
            callback.onFault(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onComplete() {
    }
}
