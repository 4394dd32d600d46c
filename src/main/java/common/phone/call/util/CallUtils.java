/*
 * Queries TelecomManager for the call-capable phone accounts and reports whether any one
 * advertises video calling; with no accounts the answer is false.
 */
package common.phone.call.util;

import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.List;

/**
 * Telecom capabilities of the device.
 */
public class CallUtils {

    /**
     * True when a call-capable phone account of the device can place video calls.
     */
    public static boolean isVideoEnabled(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager == null) {
            return false;
        }
        try {
            // This call needs phone-state permission; without it a SecurityException is thrown and
            // the answer is false rather than a crash.
            List<PhoneAccountHandle> handles = telecomManager.getCallCapablePhoneAccounts();
            for (PhoneAccountHandle handle : handles) {
                // A handle whose account is no longer registered gives null and is skipped.
                PhoneAccount account = telecomManager.getPhoneAccount(handle);
                if (account != null && account.hasCapabilities(PhoneAccount.CAPABILITY_VIDEO_CALLING)) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        return false;
    }
}
