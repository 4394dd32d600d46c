/*
 * Sends messages to the Android log at debug, info or error level, always under the single tag
 * defined here.
 */
package com.evroria.billing.purchase

import android.util.Log

private const val TAG = "Billing"

fun logDebug(message: String) {
    Log.d(TAG, message)
}

fun logInfo(message: String) {
    Log.i(TAG, message)
}

fun logError(message: String) {
    Log.e(TAG, message)
}
