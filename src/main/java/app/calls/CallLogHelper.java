/*
 * Reads the device call log for one phone number and reports the newest entry's duration, its
 * timestamp, or whether it lasted more than zero seconds. formatCallTime turns the timestamp from
 * getLastCallDate into an hour:minute string. Each query method opens its own cursor, closes it in
 * finally, and answers 0 or false when the number is empty, nothing matches, or the query throws.
 * A separate check asks the telecom service whether any call-capable account supports video
 * calling.
 */
package app.calls;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CallLogHelper {

	/**
	 * When no call matches, getLastCallDate gives 0, so this formats the epoch instant in the
	 * device's default time zone instead of failing, for example "00:00" under UTC.
	 */
	public static String formatCallTime (String number, Context context) {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		final long date = getLastCallDate(number, context);
		return simpleDateFormat.format(new Date(date));
	}

	public static boolean wasLastCallAnswered (String number, Context context) {
		final ContentResolver cr = context.getContentResolver();
		String[] cols = { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION };
		// permission check result is not used
		ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
		Cursor c = null;
		try {
			// The number is matched exactly through a bound argument and rows are sorted by DATE
			// descending, so the first row is the latest call with this number.
			c = cr.query(Uri.parse("content://call_log/calls"), cols, CallLog.Calls.NUMBER + "=?", new String[]{number}, CallLog.Calls.DATE + " desc");
			int i = 0;
			// only the most recent entry is read
			while (c != null && c.moveToNext()) {
				if (c != null && i == 0) {
					int colIdx = c.getColumnIndex(CallLog.Calls.DURATION);
					final long duration = c.getLong(colIdx);
					// A zero duration counts as unanswered: 0 seconds gives false, 12 gives true.
					return duration > 0;
				}
				i++;
			}
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns the newest matching entry's duration. An empty number, no matching row, or a failed
	 * query all give 0, so 0 cannot tell an unanswered call from no call at all.
	 */
	public static long getLastCallDuration (String number, Context context) {
		if (TextUtils.isEmpty(number)) {
			return 0;
		}
		final ContentResolver cr = context.getContentResolver();
		String[] cols = { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION };
		ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
		Cursor c = null;
		try {
			c = cr.query(Uri.parse("content://call_log/calls"), cols, CallLog.Calls.NUMBER + "=?", new String[]{number}, CallLog.Calls.DATE + " desc");
			int i = 0;
			while (c != null && c.moveToNext()) {
				if (c != null && i == 0) {
					int colIdx = c.getColumnIndex(CallLog.Calls.DURATION);
					return c.getLong(colIdx);
				}
				i++;
			}
			return 0;
		} catch (Exception e) {
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns the newest matching entry's DATE in epoch milliseconds, or 0 when the number is
	 * empty, no row matches, or the query throws.
	 */
	public static long getLastCallDate (String number, Context context) {
		if (TextUtils.isEmpty(number)) {
			return 0;
		}
		final ContentResolver cr = context.getContentResolver();
		String[] cols = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE };
		ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
		Cursor c = null;
		try {
			c = cr.query(Uri.parse("content://call_log/calls"), cols, CallLog.Calls.NUMBER + "=?", new String[]{number}, CallLog.Calls.DATE + " desc");
			int i = 0;
			while (c != null && c.moveToNext()) {
				if (c != null && i == 0) {
					int colIdx = c.getColumnIndex(CallLog.Calls.DATE);
					return c.getLong(colIdx);
				}
				i++;
			}
			return 0;
		} catch (Exception e) {
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns true only when the telecom service exists and at least one call-capable account
	 * reports CAPABILITY_VIDEO_CALLING, so a device with only voice-capable accounts gives false.
	 */
	public static boolean hasCallCapableAccount(Context context) {
		TelecomManager telecomManager = null;
		// TelecomManager exists only from API 21. Below that the manager stays null and the method
		// returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		}
		if (telecomManager == null) {
			return false;
		}
		List<PhoneAccountHandle> accounts = telecomManager != null ? telecomManager.getCallCapablePhoneAccounts() : null;
		if (accounts == null) {
			return false;
		}
		for (PhoneAccountHandle handle : accounts) {
			if (telecomManager != null && handle != null) {
				PhoneAccount account = telecomManager.getPhoneAccount(handle);
				if (account != null && account.hasCapabilities(PhoneAccount.CAPABILITY_VIDEO_CALLING)) {
					return true;
				}
			}
		}
		return false;
	}

}
