/*
 * Eager singleton whose showPurchase starts IapActivity from the application context, so it can be
 * called from places that have no Activity.
 */
package com.prinono.callfree.modules.sms;

import android.content.Context;
import android.content.Intent;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.billing.IapActivity;

/**
 * Opens the text pack store when a text cannot be sent until the user buys more.
 */
public class SmsPurchaseHelper {

    private static final SmsPurchaseHelper instance = new SmsPurchaseHelper();

    public static SmsPurchaseHelper getInstance() {
        return instance;
    }

    public void showPurchase() {
        Context context = CallFreeApplication.getInstance();
        Intent intent = new Intent(context, IapActivity.class);
        // NEW_TASK is required because the application context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
