/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which no registry
 * here serves. Plain replacement: only the members the app calls. See BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.List;

/** Answer to queryPurchasesAsync. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
