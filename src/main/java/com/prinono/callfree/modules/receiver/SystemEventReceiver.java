/*
 * On every broadcast it receives, it refreshes the new-message indicator, starts the call manager
 * and popup services, checks expiration, and asks NotificationService to cancel auto mode. The
 * action is never checked, so all registered broadcasts follow this same path.
 */
package com.prinono.callfree.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.service.NotificationService;
import com.prinono.callfree.util.TextFunUtils;

public class SystemEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessagingNotification.nonBlockingUpdateNewMessageIndicator(context, -2L, false);
        TextFunUtils.startCallManagerService(context);
        TextFunUtils.startPopupService(context);
        TextFunUtils.checkExpiration(context);

        Intent cancelIntent = new Intent(context,NotificationService.class);
        cancelIntent.setAction("com.prinono.callfree.CANCEL_AUTO_MODE");
        try {
            // From Android O the service is started with startForegroundService. Any exception
            // from either call is caught, so the steps above still take effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(cancelIntent);
            }else {
                context.startService(cancelIntent);
            }
        }catch (Exception e){
            // starting the service may be refused; ignored
        }

    }
}
