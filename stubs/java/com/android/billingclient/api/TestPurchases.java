/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing): the one test-only
 * entry point of the stand-in. See BillingClient.java.
 */
package com.android.billingclient.api;

/**
 * TEST ONLY. The stand-in owns no purchase; a test that needs one makes it here. Nothing in the
 * app may call this.
 */
public final class TestPurchases {
    private TestPurchases() {
    }

    /**
     * The account buys productId (of BillingClient.ProductType productType) now: the purchase is
     * owned, unacknowledged, and announced with OK to the PurchasesUpdatedListener of every
     * connected client.
     */
    public static Purchase makePurchase(String productId, String productType) {
        return BillingClient.addPurchase(productId, productType);
    }
}
