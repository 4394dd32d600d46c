/*
 * Both queries take a purchase list that may be null and treat null as empty, so they return an
 * empty list or false instead of failing. getActiveProducts keeps only PURCHASED entries, flattens
 * their product ids and drops repeats. hasPurchase checks every entry whatever its state.
 */
package com.evroria.billing.purchase

import com.android.billingclient.api.Purchase

/** Answers what the account owns, from a list of its purchases. */
class PurchaseChecker private constructor() {

    /** Products of the purchases that are paid for (not pending). */
    fun getActiveProducts(purchases: List<Purchase>?): List<String> =
        purchases.orEmpty()
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .flatMap { it.products }
            .distinct()

    /** Whether any purchase, paid or pending, holds [productId]. */
    fun hasPurchase(purchases: List<Purchase>?, productId: String): Boolean =
        purchases.orEmpty().any { it.products.contains(productId) }

    companion object {
        /**
         * by lazy runs in synchronized mode by default, so threads that race on first access all
         * get the one instance built by the private constructor.
         */
        val instance: PurchaseChecker by lazy { PurchaseChecker() }
    }
}
