package com.evroria.billing

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.LiveData

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import com.evroria.billing.purchase.PurchaseChecker
import com.evroria.billing.purchase.logDebug
import com.evroria.billing.purchase.logError
import com.evroria.billing.purchase.logInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BillingViewModel : ViewModel() {

    /**
     * onProductUnavailable defaults to a no-op, so an implementer that skips it gets no signal
     * when drafting stops early.
     */
    interface BillingFlowDraftCallback {
        fun onBillingFlowParamsReady(billingFlowParams: BillingFlowParams)
        fun onProductUnavailable(product: String) {}
    }

    private var refreshObserver: Observer<in Map<String, ProductDetails>>? = null

    /**
     * Cached purchases and product details from [Billing].
     */
    private val purchasesLiveData: LiveData<List<Purchase>> = Billing.purchases
    private val productDetailsLiveData: LiveData<Map<String, ProductDetails>> = Billing.productDetails

    /**
     * Scope for refreshing the product details in the background.
     */
    private val ioScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.IO) }

    @Suppress("unused")
    fun draftBillingFlow(
        product: String,
        offerToken: String?,
        billingFlowDraftCallback: BillingFlowDraftCallback
    ) {
        // A product outside the in-app list must be drafted with a null offerToken, otherwise this
        // throws.
        val isOneTimeProduct = Billing.products.getInAppProducts().contains(product)
        if (!isOneTimeProduct && offerToken != null) {
            throw IllegalStateException("Only sub products need a offer token")
        }

        // Get list of All products that are currently active
        val activeProducts: List<String> =
            PurchaseChecker.instance.getActiveProducts(purchasesLiveData.value)
        // Listed products need special handling while other products are active.
        val isInAppAndOwned = isOneTimeProduct && activeProducts.isNotEmpty()
        // With no active products, or a product outside the in-app list, drafting continues with
        // no old purchase token.
        return if (!isInAppAndOwned) {
            continueDraftingBillingFlow(product, offerToken, null, billingFlowDraftCallback)
        } else if (activeProducts.size == 1) {
            // Exactly one other product is active, so its id is passed on as the old purchase
            // token.
            if (!activeProducts.contains(product)) {
                continueDraftingBillingFlow(
                    product,
                    offerToken,
                    activeProducts.first(),
                    billingFlowDraftCallback
                )
            } else {
                // The requested product is the single active one, so the caller is told it is
                // unavailable.
                billingFlowDraftCallback.onProductUnavailable(activeProducts.first())
            }
        } else {
            // Two or more active products: the callback receives the first active product, not the
            // requested one.
            billingFlowDraftCallback.onProductUnavailable(activeProducts.first())
        }
    }

    // From the product details, build the flow params and hand them to the callback.
    private fun buildAndLaunchFlow(product: String,
                                   offerToken: String?,
                                   oldPurchaseToken: String?,
                                   productDetails: ProductDetails,
                                   callback: BillingFlowDraftCallback
    ) {
        // An explicit offerToken wins; otherwise the offer with the cheapest pricing phase is
        // used, or null when there are no subscription offers.
        val resolvedOfferToken = resolveOfferToken(productDetails, offerToken)

        // If for any reason a offer token could not be resolved, do NOT let Billing Library crash the app.
        // Returning a graceful error to send back to the caller.
        if (Billing.products.getInAppProducts().contains(product) && (resolvedOfferToken == null)) {
            // Only in-app list products stop on a missing token; other products continue without
            // setting one.
            callback.onProductUnavailable(product)
            logError("Offer Token unavailable for product:$product")
            return
        }
        val productParams: BillingFlowParams.ProductDetailsParams.Builder =
            BillingFlowParams.ProductDetailsParams.newBuilder().also {
                it.setProductDetails(productDetails)
                // The offer token is set only when one was resolved.
                resolvedOfferToken?.also(it::setOfferToken)
            }
        // Build the ProductParams for the Flow Builder
        val productParamsList = listOf(productParams.build())
        // Build the Flow for billing
        BillingFlowParams.newBuilder().also {
            it.setProductDetailsParamsList(productParamsList)
        }.build().also(callback::onBillingFlowParamsReady)
    }

    private fun continueDraftingBillingFlow(
        product: String,
        offerToken: String?,
        oldPurchaseToken: String?,
        callback: BillingFlowDraftCallback
    ) {
        // Runs before every new draft so an observer from an earlier draft is not left behind
        // alongside the new one.
        removeRefreshObserver()

        // Error out if the buyer cannot buy this particular one-time product.
        if (PurchaseChecker.instance.hasPurchase(purchasesLiveData.value, product)) {
            val errorLog =
                "You cannot buy a one-time product that is already owned:$product This is an error in the application trying to use Google Play Billing."
            logError(errorLog)
            // The error is only logged; the callback is not invoked, so the caller receives
            // neither params nor onProductUnavailable.
            return
        }

        // Figure out if we should include the Old Purchase Token.
        val validOldPurchaseToken = oldPurchaseToken?.takeIf {
            // Keeps the old token only for in-app list products whose token appears among the held
            // purchases; otherwise it becomes null.
            Billing.products.getInAppProducts().contains(product)
                    && isProductInList(purchasesLiveData.value, it)
        }

        // Log scenario for debugging purpose.
        logInfo(
            when {
                oldPurchaseToken == null -> "Regular purchase."
                product == oldPurchaseToken -> "Re-subscribe."
                else -> "Subscription changing from $oldPurchaseToken to $product"
            }
        )

        /**
         * Get the ProductDetails to buy and launch the billing flow.
         * Also, refresh the ProductDetails if they are not found.
         */
        val productDetails = productDetailsLiveData.value?.get(product)
        // With cached details the flow is built at once; the refresh path below runs only on a
        // cache miss.
        productDetails?.apply {
            buildAndLaunchFlow(product, offerToken, validOldPurchaseToken, this, callback)
        } ?: run {
            logError("Could not find ProductDetails to make purchase.Try refreshing.")
            refreshObserver = object : Observer<Map<String, ProductDetails>> {
                override fun onChanged(map: Map<String, ProductDetails>?) {
                    productDetailsLiveData.removeObserver(this)
                    // A null map leaves the callback without any answer for this draft.
                    if (map != null) {
                        map[product]?.also {
                            logDebug("ProductDetails refreshed, continue buying.")
                            buildAndLaunchFlow(product, offerToken, validOldPurchaseToken, it, callback)
                        } ?: run {
                            // A still-missing product is only logged; the callback receives
                            // nothing.
                            logError("ProductDetails refreshed, but still not found")
                        }
                    }
                }
            }.also(productDetailsLiveData::observeForever)

            // Launch a query to refresh the product details in the background.
            ioScope.launch {
                // The query result is not used here; buildAndLaunchFlow is reached only from the
                // observer's onChanged.
                Billing.queryProductDetails()
            }
        }
    }

    fun startBillingFlow(product: String, billingFlowDraftCallback: BillingFlowDraftCallback) {
        // Always drafts with a null offer token, so the offer is resolved later from the product
        // details.
        draftBillingFlow(product, null, billingFlowDraftCallback)
    }

    private fun resolveOfferToken(productDetails: ProductDetails, offerToken: String?): String? {
        return offerToken ?: getCheapestOfferToken(productDetails)
    }

    private fun isProductInList(list: List<Purchase>?, productId: String?): Boolean {
        // A null productId gives false without consulting PurchaseChecker.
        return productId != null
                && PurchaseChecker.instance.hasPurchase(list, productId)
    }

    /**
     * Returns the cheapest non-zero OfferToken
     */
    private fun getCheapestPaidOfferToken(productDetails: ProductDetails): String? {
        // Zero-priced phases are skipped by the 1..<tmpPrice range; e.g. phases of 0, 990000 and
        // 4990000 micros select the 990000 one.
        val offersList: List<ProductDetails.SubscriptionOfferDetails>? = productDetails.subscriptionOfferDetails
        return if (offersList.isNullOrEmpty()) {
            null
        } else {
            // tmpPrice is shared across all offers, so the fold ends with the cheapest phase seen
            // in any offer, not just in the last one.
            var tmpPrice: Long = Long.MAX_VALUE
            // Go through each PricingPhase and find cheapest paid one
            offersList.fold(null) { acc: String?, offer: ProductDetails.SubscriptionOfferDetails ->
                val phases: List<ProductDetails.PricingPhase> = offer.pricingPhases.pricingPhaseList
                // Starting from the previous winner means an offer with no cheaper phase leaves
                // the result unchanged.
                var offerToken: String? = acc
                phases.forEach { pricingPhase ->
                    // If priceAmount is 0, then ignore
                    if (pricingPhase.priceAmountMicros in 1..<tmpPrice) {
                        tmpPrice = pricingPhase.priceAmountMicros
                        offerToken = pricingPhase.formattedPrice
                    }
                }
                offerToken
            }
        }
    }

    /**
     * Returns the token of the offer that has the cheapest pricing phase.
     */
    private fun getCheapestOfferToken(productDetails: ProductDetails): String? {
        val offersList: List<ProductDetails.SubscriptionOfferDetails>? = productDetails.subscriptionOfferDetails
        return if (offersList.isNullOrEmpty()) {
            null
        } else {
            // Unlike the paid variant, a 0-micro phase wins here, so an offer with a free phase
            // beats any paid one; ties keep the earlier offer because the comparison is strict.
            var tmpPrice: Long = Long.MAX_VALUE
            // Go through each PricingPhase and find cheapest one
            offersList.fold(null) { acc: String?, offer: ProductDetails.SubscriptionOfferDetails ->
                val phases: List<ProductDetails.PricingPhase> = offer.pricingPhases.pricingPhaseList
                var offerToken: String? = acc
                phases.forEach { pricingPhase ->
                    if (pricingPhase.priceAmountMicros < tmpPrice) {
                        tmpPrice = pricingPhase.priceAmountMicros
                        offerToken = offer.offerToken
                    }
                }
                offerToken
            }
        }
    }

    /**
     * Looks up the offer token for [product] from the cached product details.
     * Products of the configured list use the cheapest paid offer, others the one-time purchase offer.
     * Returns null if no product details are cached for [product].
     */
    fun getOfferToken(product: String): String? {
        // Null when no product details are cached for product.
        return productDetailsLiveData.value?.get(product)?.let {
            if (Billing.products.getInAppProducts().contains(product)) {
                return getCheapestPaidOfferToken(it)
            } else {
                return it.oneTimePurchaseOfferDetails?.formattedPrice
            }
        }
    }

    private fun removeRefreshObserver() {
        refreshObserver?.also {
            if (productDetailsLiveData.hasObservers()) {
                productDetailsLiveData.removeObserver(it)
            }
        }
    }

    override fun onCleared() {
        removeRefreshObserver()
    }
}
