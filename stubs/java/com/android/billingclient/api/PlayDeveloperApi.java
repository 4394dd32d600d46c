/*
 * Stand-in for the Google Play Developer API (androidpublisher purchases.products.get and
 * purchases.subscriptions.get), through which the app's backend checks a purchase token the app
 * sends it. Part of the Play Billing stand-in (see BillingClient.java): Play knows exactly the
 * purchases TestPurchases made, and nothing else.
 */
package com.android.billingclient.api;

public final class PlayDeveloperApi {
    private PlayDeveloperApi() {
    }

    /** The purchase Play issued under purchaseToken (consumed or not), or null for a token Play never issued. */
    public static Purchase lookup(String purchaseToken) {
        // Only the token is looked up, where purchases.products.get and
        // purchases.subscriptions.get are also addressed by package name and product or
        // subscription id.
        return purchaseToken == null ? null : BillingClient.ISSUED.get(purchaseToken);
    }

    /** True when the purchase is a subscription (else a one-time product). */
    public static boolean isSubscription(Purchase purchase) {
        return BillingClient.ProductType.SUBS.equals(purchase.getProductType());
    }
}
