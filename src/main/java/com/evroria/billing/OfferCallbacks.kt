/*
 * Writes one info-level log line that names the product string and does nothing more, so an
 * override that calls it only adds that line.
 */
package com.evroria.billing

import com.evroria.billing.purchase.logInfo

/*
 * Default body of BillingViewModel.BillingFlowDraftCallback.onProductUnavailable, for Java
 * implementers to call as their "super" call.
 */

fun onOfferTokenUnavailable(callback: BillingViewModel.BillingFlowDraftCallback, product: String) {
    logInfo("Product unavailable: $product")
}
