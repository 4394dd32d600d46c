/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing 5+), which no
 * registry here serves. A plain replacement with only the members the app calls, written from
 * the app's callers.
 *
 * It answers as a Play account that can't pay would. The account in this process owns no
 * purchase. Play's catalogue holds each product the app asks about, with one offer and no price
 * (prices are set in Play's console, which isn't here). A launched purchase flow opens (OK) and,
 * when the main looper next runs, ends with BILLING_UNAVAILABLE (Play can't charge the account)
 * unless a test's own call to TestPurchases.makePurchase paid for that product in the meantime:
 * then it ends OK with the purchase. TestPurchases.makePurchase with no flow open is a purchase
 * made elsewhere, which every connected client hears of. Those are the only purchases; the tokens
 * issued are what PlayDeveloperApi confirms to a backend. Callbacks arrive on the main thread, as
 * from Play.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public class BillingClient {

    /** Kinds of product. */
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Response codes of BillingResult. */
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Purchases owned by the account of this process, oldest first. Guarded by itself. */
    private static final List<Purchase> OWNED = new ArrayList<>();
    /** Clients whose connection is set up; a new purchase is announced to each. */
    private static final Set<BillingClient> CONNECTED = new CopyOnWriteArraySet<>();
    /** Every purchase ever made, by purchase token, consumed or not (what Play's servers know). */
    static final Map<String, Purchase> ISSUED = new ConcurrentHashMap<>();
    /** Purchase screens open now. */
    private static final Set<Flow> OPEN_FLOWS = new CopyOnWriteArraySet<>();
    private static final AtomicLong ORDER_SEQ = new AtomicLong();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The client counts as ready as soon as this is called, and setup always ends OK. The
        // library becomes ready only once it has bound to the Play Store service, and it reports
        // an error code when it can't.
        ready = true;
        CONNECTED.add(this);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * A client ended here can be started again. The library's closed client refuses a new
     * startConnection with DEVELOPER_ERROR and has to be rebuilt.
     */
    public void endConnection() {
        ready = false;
        CONNECTED.remove(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        final List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            // Every product asked about gets details here, even one that is not defined anywhere.
            // The library returns only products set up in Play's console, each with its real
            // offers and prices.
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                String id = product.getProductId();
                boolean subs = ProductType.SUBS.equals(product.getProductType());
                // One offer, no price: 0 micros and no formatted price.
                details.add(new ProductDetails(id, product.getProductType(),
                        subs ? Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("offer:" + id,
                                new ProductDetails.PricingPhases(Collections.singletonList(new ProductDetails.PricingPhase(0, "")))))
                                : null,
                        subs ? null : new ProductDetails.OneTimePurchaseOfferDetails("")));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, details);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result;
        final List<Purchase> owned = new ArrayList<>();
        if (ready) {
            result = result(BillingResponseCode.OK, "");
            synchronized (OWNED) {
                for (Purchase purchase : OWNED) {
                    if (purchase.getProductType().equals(params.getProductType())) {
                        owned.add(purchase);
                    }
                }
            }
        } else {
            result = result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, owned);
            }
        });
    }

    /**
     * Play's purchase screen opens (OK). When the main looper next runs it ends: with the purchase
     * if a test paid for the product meanwhile, ITEM_ALREADY_OWNED for a product the account owns,
     * else BILLING_UNAVAILABLE, as Play can't charge this account.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        }
        // Only the first product in the params is read, and the offer token and the activity are
        // ignored. The library shows Play's purchase screen over that activity for every product
        // line in the params.
        final Flow flow = new Flow(params.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
        final boolean owned = findOwnedProduct(flow.productId) != null;
        OPEN_FLOWS.add(flow);
        post(new Runnable() {
            @Override
            public void run() {
                OPEN_FLOWS.remove(flow);
                if (flow.paid != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                            new ArrayList<>(Collections.singletonList(flow.paid)));
                } else if (owned) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned"), null);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.BILLING_UNAVAILABLE,
                            "Google Play can't charge this account"), null);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** A purchase screen open on a product, and the purchase a test paid in it. */
    private static final class Flow {
        final String productId;
        volatile Purchase paid;

        Flow(String productId) {
            this.productId = productId;
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        if (!ready) {
            result = result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        } else {
            Purchase purchase = findOwned(params.getPurchaseToken(), false);
            if (purchase == null) {
                result = result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found");
            } else {
                purchase.setAcknowledged();
                result = result(BillingResponseCode.OK, "");
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result;
        if (!ready) {
            result = result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        } else if (findOwned(params.getPurchaseToken(), true) == null) {
            result = result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found");
        } else {
            result = result(BillingResponseCode.OK, "");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    /**
     * Used by TestPurchases only: the account buys the product, in the purchase screen open on it
     * (which then ends with it), else elsewhere, and every connected client hears of it.
     */
    static Purchase addPurchase(String productId, String productType, long purchaseTime) {
        final Purchase purchase = new Purchase("GPA.0000-" + ORDER_SEQ.incrementAndGet(),
                Collections.singletonList(productId), productType, purchaseTime,
                UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
        synchronized (OWNED) {
            OWNED.add(purchase);
        }
        ISSUED.put(purchase.getPurchaseToken(), purchase);
        for (Flow flow : OPEN_FLOWS) {
            if (flow.productId.equals(productId) && flow.paid == null) {
                flow.paid = purchase;
                return purchase;
            }
        }
        for (final BillingClient client : CONNECTED) {
            client.post(new Runnable() {
                @Override
                public void run() {
                    client.purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                            new ArrayList<>(Collections.singletonList(purchase)));
                }
            });
        }
        return purchase;
    }

    /** Used by TestPurchases only: the account owns nothing and no purchase screen is open (Play's servers still know the tokens). */
    static void clearOwned() {
        synchronized (OWNED) {
            OWNED.clear();
        }
        OPEN_FLOWS.clear();
    }

    private static Purchase findOwnedProduct(String productId) {
        synchronized (OWNED) {
            for (Purchase purchase : OWNED) {
                if (purchase.getProducts().contains(productId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static Purchase findOwned(String purchaseToken, boolean remove) {
        synchronized (OWNED) {
            for (Iterator<Purchase> it = OWNED.iterator(); it.hasNext(); ) {
                Purchase purchase = it.next();
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    if (remove) {
                        it.remove();
                    }
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }
}
