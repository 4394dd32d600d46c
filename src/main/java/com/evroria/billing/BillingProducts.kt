/*
 * Collects product id strings in five separate lists and returns them singly or joined in fixed
 * combinations. An instance is made only through the nested Builder: set the lists with its
 * chaining setters, then call build(), which refuses a configuration where every list is empty.
 * The constructor reads each list from the builder once, so later builder changes do not reach a
 * built instance.
 */
package com.evroria.billing

class BillingProducts private constructor(builder: Builder) {
    private val inAppProducts: List<String> = builder.inAppProducts
    private val subscriptionProducts: List<String> = builder.subscriptionProducts
    private val offerProducts: List<String> = builder.offerProducts
    private val extraProducts: List<String> = builder.extraProducts
    private val purchasedProducts: List<String> = builder.purchasedProducts

    fun getOfferAndPurchasedProducts(): List<String> {
        // Order follows the operands and duplicates stay: offers [a] plus purchased [a, b] gives
        // [a, a, b].
        return offerProducts + purchasedProducts
    }

    fun getAllProducts() = offerProducts + inAppProducts + purchasedProducts

    fun getPurchasedProducts() = purchasedProducts

    fun getInAppProducts()= inAppProducts

    fun getOfferAndExtraProducts(): List<String> {
        return offerProducts + extraProducts
    }

    fun getInAppAndSubscriptionProducts(): List<String> {
        return inAppProducts + subscriptionProducts
    }

    /** Builds [BillingProducts].  */
    class Builder {
        var inAppProducts: List<String> = listOf()
            private set
        var purchasedProducts: List<String> = listOf()
            private set
        var subscriptionProducts: List<String> = listOf()
            private set
        var offerProducts: List<String> = listOf()
            private set
        var extraProducts: List<String> = listOf()
            private set
        fun setInAppProducts(vararg products: String): Builder {
            when {
                // An empty vararg throws instead of clearing the list, so setInAppProducts() with
                // no arguments fails.
                products.isEmpty() -> throw IllegalArgumentException("The invoke of this method without any param is meaningless")
            }
            // toList copies the vararg array into a new list.
            inAppProducts = products.toList()
            return this
        }

        fun setPurchasedProducts(vararg products: String): Builder {
            when {
                products.isEmpty() -> throw IllegalArgumentException("The invoke of this method without any param is meaningless")
            }
            purchasedProducts = products.toList()
            return this
        }

        fun build(): BillingProducts {
            when {
                // The sum is zero only when all five lists are empty; one in-app id makes it 1 and
                // passes.
                inAppProducts.size +
                        subscriptionProducts.size +
                        offerProducts.size +
                        extraProducts.size +
                        purchasedProducts.size == 0 -> {
                        throw IllegalArgumentException("No product provided")
                    }
            }
            return BillingProducts(this)
        }
    }
}
