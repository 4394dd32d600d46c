/*
 * Decides whether the current user's plan is still in force, from the expiry date on the user
 * record. The check is made fresh on every call.
 */
package com.prinono.callfree.modules.billing;

import com.common.firebase.database.CommonUser;

/**
 * Whether the signed-in user's plan is in force, as the backend last reported it
 * (SubscriptionResponseHandler, SubscribeActivity): a plan has a non-zero expiry date, in
 * seconds, that is still ahead. Sending is only allowed while it is; otherwise the purchase is
 * offered.
 */
public class BillingState {

    private static final BillingState INSTANCE = new BillingState();

    public static BillingState getInstance() {
        return INSTANCE;
    }

    private BillingState() {
    }

    public boolean isReady() {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) {
            return false;
        }
        long dateExpired = user.getDateExpired();
        // Zero means no plan. The expiry is stored in seconds, so it is scaled by 1000L before it
        // is compared with the clock in milliseconds; for example, 2,000,000,000 s becomes
        // 2,000,000,000,000 ms.
        return dateExpired != 0 && dateExpired * 1000L > System.currentTimeMillis();
    }
}
