/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which no registry
 * here serves. Plain replacement: only the members the app calls. See BillingClient.java.
 */
package com.android.billingclient.api;

/** Which kind of owned purchases queryPurchasesAsync is to list. */
public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    String getProductType() {
        return productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set.");
            }
            return new QueryPurchasesParams(productType);
        }
    }
}
