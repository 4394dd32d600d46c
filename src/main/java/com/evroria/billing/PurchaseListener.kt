/*
 * Declares the callbacks for billing events: purchase updates, acknowledgements, consumption,
 * pending purchases, and the results of product-detail and purchase queries. Each has an empty
 * default body, so an implementer overrides only the events it handles.
 */
package com.evroria.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

interface PurchaseListener {
    /**
     * purchases may be null, so implementations must check it, unlike the non-null purchasesList
     * of onQueryPurchasesResponse.
     */
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {}
    fun onPurchaseAcknowledged(purchase: Purchase) {}
    /**
     * productDetailsList is nullable as well, so handle null apart from billingResult.
     */
    fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>?
    ) {}

    fun onPurchaseConsumed(purchase: Purchase) {}
    fun onPurchasePending(purchase: Purchase) {}
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: List<Purchase>) {}
}

/*
 * The default (empty) bodies of PurchaseListener, for Java implementers to call as their "super"
 * call.
 */

fun onPurchasesUpdated(listener: PurchaseListener, billingResult: BillingResult, purchases: List<Purchase>?) {}

fun onPurchaseAcknowledged(listener: PurchaseListener, purchase: Purchase) {}

fun onProductDetailsResponse(listener: PurchaseListener, billingResult: BillingResult, productDetailsList: List<ProductDetails>?) {}

fun onPurchaseConsumed(listener: PurchaseListener, purchase: Purchase) {}

fun onPurchasePending(listener: PurchaseListener, purchase: Purchase) {}

fun onQueryPurchasesResponse(listener: PurchaseListener, billingResult: BillingResult, purchasesList: List<Purchase>) {}
