/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which no registry
 * here serves. Plain replacement: only the members the app calls. See BillingClient.java.
 */
package com.android.billingclient.api;

/** Answer to acknowledgePurchase. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
