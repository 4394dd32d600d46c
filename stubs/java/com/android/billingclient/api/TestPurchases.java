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
     * owned and unacknowledged. If the app opened a purchase screen on productId (launchBillingFlow)
     * that has not ended yet, the account pays there and that flow ends OK with this purchase;
     * otherwise it is bought elsewhere and announced with OK to every connected client.
     */
    public static Purchase makePurchase(String productId, String productType) {
        return makePurchase(productId, productType, System.currentTimeMillis());
    }

    /** The same, with Play's record dated purchaseTime (ms): a plan bought that long ago is that much nearer its end. */
    public static Purchase makePurchase(String productId, String productType, long purchaseTime) {
        return BillingClient.addPurchase(productId, productType, purchaseTime);
    }

    /**
     * The account owns nothing again and no purchase screen is open, as a fresh Play account (the
     * purchases made so far stay known to PlayDeveloperApi). For a test that must not inherit an
     * earlier test's purchases.
     */
    public static void clearOwnedPurchases() {
        BillingClient.clearOwned();
    }
}
