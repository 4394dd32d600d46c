/*
 * Each function writes one error-level log line through logError that carries the given response
 * code. Nothing else happens, so a Java override that calls one only adds that log line.
 */
package com.evroria.billing

import com.evroria.billing.purchase.logError

/*
 * Default bodies of Billing.BillingFlowErrorListener, for Java implementers to call as their
 * "super" call.
 */

fun onRetryCountChanged(listener: Billing.BillingFlowErrorListener, responseCode: Int) {
    logError("Purchase flow failed, response code $responseCode")
}

fun onConnectionStateChanged(listener: Billing.BillingFlowErrorListener, responseCode: Int) {
    logError("Product details unavailable, response code $responseCode")
}
