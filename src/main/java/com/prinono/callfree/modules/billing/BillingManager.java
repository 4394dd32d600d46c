/*
 * Keeps one shared instance that turns the current user's subscription expiry into a "valid until"
 * date text and saves the current order id in settings. The expiry is held in seconds, so
 * getValidityText multiplies it by 1000L before formatting, e.g. 1700000000 becomes 1700000000000
 * ms.
 */
package com.prinono.callfree.modules.billing;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;

public class BillingManager {

    /**
     * Holder idiom: the JVM builds INSTANCE only when getInstance first touches this class, and
     * class initialization makes that happen once even across threads.
     */
    static private class SingletonHolder {
        private static final BillingManager INSTANCE = new BillingManager();
    }

    public static BillingManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private BillingManager() {

    }

    public void setBillingEnabled(boolean billingEnabled) {
    }


    public String getValidityText() {

        StringBuilder builder = new StringBuilder();
        String pattern = "yyyy.MM.dd";
        CommonUser currentUser = CommonUser.getCurrentUser();
        long dataExpired = currentUser.getDateExpired();
        String dateString = CallUtils.formatTime(dataExpired * 1000L, pattern);
        builder.append("valid until ").append(dateString);
        return builder.toString();
    }

    public void saveCurrentOrder(String orderId) {
        SettingsStore.getInstance().putString("current_order", orderId);
    }

}
