/*
 * Tests whether a product type string equals BillingClient.ProductType.SUBS exactly.
 */
package com.evroria.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType

fun @receiver:ProductType String.isSubscription(): Boolean =
    this == BillingClient.ProductType.SUBS
