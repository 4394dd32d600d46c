/*
 * Static wrappers around PackageManager, ActivityManager, ConnectivityManager, InputMethodManager
 * and SettingsStore. Failed lookups return a fallback instead of throwing: 0 or null for version
 * data, null for an unknown process, -1 for a failed resource lookup, and false for install,
 * network and keyboard checks. The input method manager is fetched once, from the first context
 * passed in, and reused by both keyboard helpers.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.prinono.callfree.util.SettingsStore;

import java.util.List;

public class SystemUtil {

	private static InputMethodManager inputMethodManager;

	private static InputMethodManager getInputMethodManager(Context context) {
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		return inputMethodManager;
	}

	/**
	 * get version code
	 *
	 * @param packageName
	 * @return versionCode
	 */
	public static int getVersionCode(Context context, String packageName) {
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionCode;
	}

	/**
	 * get version name
	 *
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static String getVersionName(Context context, String packageName) {

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}

	/**
	 * Get process name by pid
	 * @param pid
	 * @return
	 */
	public static String getProcessName(Context context, int pid) {
		final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null)
			return null;
		// Returns the first running process whose pid matches; null when the list is null or no
		// entry matches.
		for  (ActivityManager.RunningAppProcessInfo process : processes) {
			if  (process. pid == pid) {
				return process.processName;
			}
		}

		return null;
	}

	/**
	 * Get resource id from resource name
	 *
	 * @param context
	 * @param name
	 * @param type
	 * @return
	 */
	public static int getResourceId(Context context, String name, String type, String packageName) {
		try {
			// getIdentifier itself returns 0 for an unknown name; -1 comes only from an exception.
			return context.getResources().getIdentifier(name, type, packageName);
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean hideKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = getInputMethodManager(context);
		// Asks to hide only when the manager reports an active input; the window token comes from
		// the given view.
		if (inputMethodManager != null && inputMethodManager.isActive()) {
			return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			return false;
		}
	}


	/**
	 *  check the app to make sure if it is installed
	 * @param context
	 * @param pkgName the package name of the app
	 * @return true if installed
	 */
	public static boolean isAppInstalled(Context context, String pkgName) {
		if (pkgName == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		String text = null;
		try {
			// Any lookup failure leaves text null, so the result is false; true requires a
			// non-empty package name to come back.
			ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
			text = info.packageName;
		} catch (Exception e) {
			// Ignore the exception
		}
		return !TextUtils.isEmpty(text);
	}

	/**
	 * check network connect state
	 *
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, getActiveNetworkInfo returns null; the resulting
			// NullPointerException is caught and false is returned.
			return connMgr.getActiveNetworkInfo().isConnected();
		} catch (NullPointerException npe) {

		}
		return false;
	}

	/** remove the given key from the settings store
	 * @param context
	 * @param key
	 */
	public static void recordEvent(Context context, String key){
		// The context is only checked for null; the removal itself goes through the SettingsStore
		// singleton.
		if(context != null){
			SettingsStore.getInstance().remove(key);
		}
	}

	public static boolean showKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = getInputMethodManager(context);
		if (inputMethodManager != null) {
			// Unlike hideKeyboard, this does not check isActive first.
			return inputMethodManager.showSoftInput(view, 0);
		} else {
			return false;
		}
	}
}
