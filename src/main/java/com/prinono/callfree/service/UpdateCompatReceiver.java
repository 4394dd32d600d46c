/*
 * Relays a data-update broadcast to UpdateCompatService, but only when its action is
 * ACTION_UPDATE_DATA and from_page names one of three known pages. The started service sees this
 * receiver as its from_page.
 */
package com.prinono.callfree.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prinono.callfree.util.ServiceStarter;

public class UpdateCompatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String fromPage = intent.getStringExtra("from_page");
        // An empty or unknown from_page drops the broadcast.
        if(intent.getAction().equals("com.prinono.textfun.ACTION_UPDATE_DATA") && !TextUtils.isEmpty(fromPage)
                && (fromPage.equals("InitialActivity") || fromPage.equals("Compose")
                || fromPage.equals("SmsPopupActivity"))){
            Intent i = new Intent(context, UpdateCompatService.class);
            i.putExtra("from_page", "UpdateCompatReceiver");
            ServiceStarter.startServiceSafely(context, i, "UpdateCompatReceiver");
        }
    }
}
