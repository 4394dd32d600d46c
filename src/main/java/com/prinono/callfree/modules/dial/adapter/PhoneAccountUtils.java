/*
 * Reads telecom phone account details for call log display. getHighlightColor and
 * getMultiSimAccount query TelecomManager only when PermissionUtils.hasContactsGroupPermission
 * passes. getAccountLabel builds on getMultiSimAccount, so a label appears only when more than one
 * call-capable account exists.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.prinono.callfree.util.PermissionUtils;

public class PhoneAccountUtils {
   /**
    * Expects a flattened component name of the form package/class; an empty value for either
    * argument gives null.
    */
   public static PhoneAccountHandle createHandle(String componentName, String accountId) {
      if(!TextUtils.isEmpty(componentName) && !TextUtils.isEmpty(accountId)) {
         ComponentName name = ComponentName.unflattenFromString(componentName);
         return new PhoneAccountHandle(name, accountId);
      } else {
         return null;
      }
   }

   /**
    * 0 means no colour. It is returned without the permission, below API 23, or when no account
    * matches the handle, and CallLogViewBinder treats it as a request for its fallback colour.
    */
   public static int getHighlightColor(Context context, PhoneAccountHandle accountHandle) {
      int color = 0;
      if(PermissionUtils.hasContactsGroupPermission(context)) {
         TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
         PhoneAccount account = telecomManager.getPhoneAccount(accountHandle);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && account != null) {
            color = account.getHighlightColor();
         }
      }
         return color;
   }

   public static String getAccountLabel(Context context, PhoneAccountHandle accountHandle) {
      PhoneAccount account = getMultiSimAccount(context, accountHandle);
      return account != null && account.getLabel() != null?account.getLabel().toString():null;
   }

   static PhoneAccount getMultiSimAccount(Context context, PhoneAccountHandle accountHandle) {
      PhoneAccount phoneAccount = null;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         if(PermissionUtils.hasContactsGroupPermission(context)) {
            TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
            PhoneAccount account = telecomManager.getPhoneAccount(accountHandle);
            // The account is returned only when more than one call-capable account exists, so a
            // device with a single account gets null and no label.
            if(telecomManager.getCallCapablePhoneAccounts() != null && telecomManager.getCallCapablePhoneAccounts().size() > 1) {
               phoneAccount = account;
            }
         }
      }

      return phoneAccount;
   }
}
