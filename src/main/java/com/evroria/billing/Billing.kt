/*
 * Runs everything through one BillingClient held in this object. initialize builds it and calls
 * connect, and a successful setup triggers queryProductDetails and refreshPurchases. Both Play's
 * purchase callback and every refresh pass each purchase to processPurchase, which consumes or
 * acknowledges it. Results reach the app in three ways: LiveData, the single PurchaseListener
 * given to initialize, and the lifecycle-bound listener lists. handledTokens is shared by consume
 * and acknowledge, so one token is not sent twice at once however many refreshes see it. Before
 * initialize there is no client, so connect only logs and the queries return at once.
 */
package com.evroria.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.evroria.billing.purchase.logDebug
import com.evroria.billing.purchase.logError
import com.evroria.billing.purchase.logInfo
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's one connection to Google Play Billing. [initialize] once from the Application; each
 * billing screen then calls [connect] and registers its listeners for as long as it lives.
 *
 * Products of [BillingProducts.getInAppAndSubscriptionProducts] are subscriptions, those of
 * [BillingProducts.getPurchasedProducts] consumable packs, and those of
 * [BillingProducts.getOfferAndPurchasedProducts] one-time products. A bought subscription or
 * one-time product is acknowledged, a bought pack is consumed, and the screens hear of it through
 * [PurchaseConfirmListener]. [purchases] holds every purchase the account owns.
 */
object Billing : PurchasesUpdatedListener, BillingClientStateListener {

    /** Told when a bought product has been confirmed to Play. */
    interface PurchaseConfirmListener {
        fun onSubAcknowledged(purchase: Purchase) = handlePurchasePending(this, purchase)
        fun onOneTimeIapAcknowledged(purchase: Purchase) = handlePurchaseConsumed(this, purchase)
        fun onConsumableIapAcknowledged(purchase: Purchase) = handlePurchaseAcknowledged(this, purchase)
    }

    /** Told the BillingClient.BillingResponseCode of a failed purchase flow or product query. */
    interface BillingFlowErrorListener {
        fun onPurchaseError(responseCode: Int) = onRetryCountChanged(this, responseCode)
        fun onProductDetailsError(responseCode: Int) = onConnectionStateChanged(this, responseCode)
    }

    private const val MAX_RECONNECT_RETRIES = 3
    private const val RECONNECT_DELAY_MS = 1000L

    private lateinit var appContext: Context
    lateinit var products: BillingProducts
        private set
    private var purchaseListener: PurchaseListener? = null
    private var billingClient: BillingClient? = null
    /**
     * True between startConnection and its callback, so repeated connect calls don't start a
     * second connection. Both connection callbacks and initialize clear it.
     */
    @Volatile
    private var connecting = false
    private var reconnectRetries = 0
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val purchasesData = MutableLiveData<List<Purchase>>()
    private val productDetailsData = MutableLiveData<Map<String, ProductDetails>>()

    /** Every purchase the account owns, as last read from Play. */
    val purchases: LiveData<List<Purchase>> get() = purchasesData

    /** Details of the app's products, by product id. */
    val productDetails: LiveData<Map<String, ProductDetails>> get() = productDetailsData

    /**
     * Copy-on-write lists, so a listener can unregister while the list is being iterated.
     */
    private val confirmListeners = CopyOnWriteArrayList<PurchaseConfirmListener>()
    private val errorListeners = CopyOnWriteArrayList<BillingFlowErrorListener>()

    /** Tokens of purchases being, or already, acknowledged or consumed. */
    private val handledTokens: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    fun initialize(context: Context, products: BillingProducts, listener: PurchaseListener) {
        // Uses the application context when there is one, so the client doesn't hold the caller's
        // Activity.
        appContext = context.applicationContext ?: context
        this.products = products
        purchaseListener = listener
        // Calling initialize again ends the old client's connection and clears connecting, so
        // connect below starts the new client instead of waiting on the old one.
        billingClient?.endConnection()
        connecting = false
        billingClient = BillingClient.newBuilder(appContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        connect()
    }

    /** Sets up the connection, or, when it is up, reads the owned purchases again. */
    fun connect() {
        val client = billingClient ?: return logError("Billing used before initialize")
        // When already connected, this is how a screen gets fresh purchases. Product details are
        // queried again only if none were ever published.
        if (client.isReady) {
            refreshPurchases()
            if (productDetailsData.value.isNullOrEmpty()) {
                queryProductDetails()
            }
        } else if (!connecting) {
            connecting = true
            client.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            logInfo("Billing connected")
            reconnectRetries = 0
            queryProductDetails()
            refreshPurchases()
        } else {
            logError("Billing setup failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
            // A setup failure reaches the error listeners as a product details error with the
            // setup's response code; no retry is scheduled here.
            errorListeners.forEach { it.onProductDetailsError(billingResult.responseCode) }
        }
    }

    override fun onBillingServiceDisconnected() {
        connecting = false
        if (reconnectRetries < MAX_RECONNECT_RETRIES) {
            reconnectRetries++
            logInfo("Billing disconnected, reconnect attempt $reconnectRetries")
            // The delay doubles with each attempt: 1000 ms, then 2000, then 4000. After the third
            // attempt a disconnect is only logged, until a successful setup resets the count.
            mainHandler.postDelayed({ connect() }, RECONNECT_DELAY_MS shl (reconnectRetries - 1))
        } else {
            logError("Billing disconnected")
        }
    }

    fun addPurchaseConfirmListener(listener: PurchaseConfirmListener, owner: LifecycleOwner) {
        confirmListeners.add(listener)
        // Dropped on the owner's ON_DESTROY, so a screen never has to remove the listener by hand.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                confirmListeners.remove(listener)
            }
        })
    }

    fun addBillingFlowErrorListener(listener: BillingFlowErrorListener, owner: LifecycleOwner) {
        errorListeners.add(listener)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                errorListeners.remove(listener)
            }
        })
    }

    /** Opens Play's purchase screen; returns its BillingClient.BillingResponseCode. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val client = billingClient
        // When not connected, a connection is started and the caller gets SERVICE_DISCONNECTED
        // without Play's screen opening.
        if (client == null || !client.isReady) {
            connect()
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        }
        return client.launchBillingFlow(activity, params).responseCode
    }

    /** Asks Play for the details of every product and publishes them in [productDetails]. */
    fun queryProductDetails() {
        val client = billingClient ?: return
        // Subscription ids go in a SUBS query, and one-time plus consumable ids in an INAPP query.
        // An empty list is dropped, so no query is sent for it.
        val queries = listOf(
            BillingClient.ProductType.SUBS to products.getInAppAndSubscriptionProducts().distinct(),
            BillingClient.ProductType.INAPP to products.getOfferAndPurchasedProducts().distinct()
        ).filter { it.second.isNotEmpty() }
        // Counts outstanding queries; whichever callback finishes last publishes all the details
        // at once. With both lists empty, nothing is queried and nothing is published.
        val pending = AtomicInteger(queries.size)
        val found = ConcurrentHashMap<String, ProductDetails>()
        queries.forEach { (type, ids) ->
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(ids.map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
                })
                .build()
            client.queryProductDetailsAsync(params) { result, detailsList ->
                purchaseListener?.onProductDetailsResponse(result, detailsList)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    detailsList?.forEach { found[it.productId] = it }
                    // Ids that Play returned nothing for are only logged.
                    val missing = ids.filterNot { found.containsKey(it) }
                    if (missing.isNotEmpty()) {
                        logError("No product details for $missing")
                    }
                } else {
                    logError("Product details query failed: ${result.responseCode} ${result.debugMessage}")
                    errorListeners.forEach { it.onProductDetailsError(result.responseCode) }
                }
                if (pending.decrementAndGet() == 0) {
                    // Merged into the previous map, so details from an earlier query survive a
                    // failed one, and newer details replace older ones with the same id.
                    productDetailsData.postValue((productDetailsData.value ?: emptyMap()) + found)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val code = billingResult.responseCode
        if (code == BillingClient.BillingResponseCode.OK) {
            // Each new purchase is handled at once, then the full owned list is read again.
            // handledTokens stops the refresh from sending the same token twice.
            purchases?.forEach { processPurchase(it) }
            refreshPurchases()
        } else {
            logInfo("Purchase flow ended: $code ${billingResult.debugMessage}")
            if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The refresh reprocesses owned purchases, so an owned pack that is still
                // unconsumed gets consumed.
                refreshPurchases()
            }
            errorListeners.forEach { it.onPurchaseError(code) }
        }
    }

    /**
     * Reads the owned subscriptions and products, publishes them and hands the whole list to the
     * [PurchaseListener]; any not yet confirmed is acknowledged or consumed.
     */
    private fun refreshPurchases() {
        val client = billingClient ?: return
        val types = listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)
        val pending = AtomicInteger(types.size)
        // Both callbacks add to one list, so it is synchronized, and the callback that finishes
        // last does the publishing.
        val owned = Collections.synchronizedList(ArrayList<Purchase>())
        var failure: BillingResult? = null
        types.forEach { type ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, list ->
                purchaseListener?.onQueryPurchasesResponse(result, list)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    owned.addAll(list)
                } else {
                    failure = result
                }
                if (pending.decrementAndGet() == 0) {
                    // If either type fails, nothing is published, so purchases keeps its previous
                    // value instead of showing only part of what is owned.
                    val failed = failure
                    if (failed != null) {
                        logError("Purchases query failed: ${failed.responseCode} ${failed.debugMessage}")
                    } else {
                        val all = ArrayList(owned)
                        purchasesData.postValue(all)
                        // result here is whichever query finished last; both had to be OK to reach
                        // this branch.
                        purchaseListener?.onPurchasesUpdated(result, all)
                        all.forEach { processPurchase(it) }
                    }
                }
            }
        }
    }

    /**
     * Only the first product in a purchase decides how it is handled. PENDING only notifies the
     * PurchaseListener, and other states are ignored.
     */
    private fun processPurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING -> purchaseListener?.onPurchasePending(purchase)
            Purchase.PurchaseState.PURCHASED -> {
                val product = purchase.products.firstOrNull() ?: return
                // Packs are consumed even when already acknowledged. Other products are
                // acknowledged once, and one listed in getInAppAndSubscriptionProducts counts as a
                // subscription.
                if (products.getPurchasedProducts().contains(product)) {
                    consume(purchase)
                } else if (!purchase.isAcknowledged) {
                    acknowledge(purchase, products.getInAppAndSubscriptionProducts().contains(product))
                }
            }
        }
    }

    private fun consume(purchase: Purchase) {
        val client = billingClient ?: return
        // add returns false for a token already in flight or done, so that token is skipped. On
        // failure the token is removed, so a later refresh retries it.
        if (!handledTokens.add(purchase.purchaseToken)) return
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.consumeAsync(params) { result, _ ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                logDebug("Consumed ${purchase.products}")
                purchaseListener?.onPurchaseConsumed(purchase)
                confirmListeners.forEach { it.onConsumableIapAcknowledged(purchase) }
                // Refreshes so that purchases no longer lists the consumed pack.
                refreshPurchases()
            } else {
                handledTokens.remove(purchase.purchaseToken)
                logError("Consume failed: ${result.responseCode} ${result.debugMessage}")
            }
        }
    }

    private fun acknowledge(purchase: Purchase, subscription: Boolean) {
        val client = billingClient ?: return
        // The same token guard as in consume.
        if (!handledTokens.add(purchase.purchaseToken)) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                logDebug("Acknowledged ${purchase.products}")
                purchaseListener?.onPurchaseAcknowledged(purchase)
                confirmListeners.forEach {
                    if (subscription) it.onSubAcknowledged(purchase) else it.onOneTimeIapAcknowledged(purchase)
                }
            } else {
                handledTokens.remove(purchase.purchaseToken)
                logError("Acknowledge failed: ${result.responseCode} ${result.debugMessage}")
            }
        }
    }
}
