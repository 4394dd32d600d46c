/*
 * Each function writes one debug-level log line that lists the purchase's product ids, read from
 * Purchase.products. The three differ only in their message text. None of them changes the
 * purchase or calls the billing client, so an override can call one at any point without side
 * effects beyond the log.
 */
package com.evroria.billing

import com.android.billingclient.api.Purchase
import com.evroria.billing.purchase.logDebug

/*
 * Default bodies of Billing.PurchaseConfirmListener, for Java implementers to call as their
 * "super" call.
 */

fun handlePurchasePending(listener: Billing.PurchaseConfirmListener, purchase: Purchase) {
    logDebug("Subscription acknowledged: ${purchase.products}")
}

fun handlePurchaseConsumed(listener: Billing.PurchaseConfirmListener, purchase: Purchase) {
    logDebug("One-time product acknowledged: ${purchase.products}")
}

fun handlePurchaseAcknowledged(listener: Billing.PurchaseConfirmListener, purchase: Purchase) {
    logDebug("Consumable product consumed: ${purchase.products}")
}
