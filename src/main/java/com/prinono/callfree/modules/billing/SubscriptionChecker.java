/*
 * Starts a subscription refresh: checkSubscription fetches a token through TokenFetcher and hands
 * it to SubscriptionFetchListener, which queries the server and reports back through
 * SubscriptionCallback.
 */
package com.prinono.callfree.modules.billing;

import com.prinono.callfree.util.TokenFetcher;

public class SubscriptionChecker {

    public SubscriptionChecker() {

    }

    public void checkSubscription(final SubscriptionCallback callback) {
        TokenFetcher.fetchToken(new SubscriptionFetchListener(this, callback));
    }

    public interface SubscriptionCallback {
        void onSuccess();
        void onFailure(boolean expired);
    }
}
