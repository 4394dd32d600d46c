/*
 * Reads device and app facts: dp to pixel conversion, a one-line device summary, package name, SIM
 * country, locale language, version data and first install time. Lookups that can fail return a
 * neutral value instead of throwing, such as an empty string, null or 0. The region checks combine
 * the SIM country with either the locale language or the presence of a particular installed
 * package.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public class DeviceUtil {

	/**
	 * dp是安卓平台使用的长度单位，px是像素，而每英寸像素（dpi）是指每英寸中所包含的像素点的数目。
	 * dp to px
	 * @param dp
	 * @param context
	 * @return px
	 */
	public static float dpToPx(float dp, Context context) {
		// densityDpi divided by the 160 dpi baseline gives the scale; for example, 240 dpi gives
		// 1.5, so 10 dp becomes 15 px.
		float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
		return px;
	}

	/**
	 * 获取手机信息
	 * eg:[ Android : language / model / sdk / widthxheight / versionName]
	 *
	 * @param context
	 * @return
	 */
	public static String getDeviceInfo(Context context) {
		String deviceInfo = "";
		try {
			int version = Build.VERSION.SDK_INT;
			String model = Build.MODEL;
			String versionName = getVersionName(context);

			String language = getLanguage2();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			StringBuffer sb = new StringBuffer();

			sb.append("[ ");
			sb.append("Android : " + language + " / ");
			sb.append(model + " / ");
			sb.append(version + " / ");
			sb.append(screenWidth + "x" + screenHeight + " / ");
			// Resulting shape: "[ Android : en / <model> / <sdk> / 1080x1920 / <versionName>]".
			sb.append(versionName + "]");

			deviceInfo = sb.toString();

		} catch (Exception e) {
			// Ignore
		}

		// Any exception while collecting leaves this as the empty string.
		return deviceInfo;
	}

	/**
	 * 获取应用包名
	 *
	 * @param context
	 * @return
	 */
	public static String getPackageName(Context context) {
		String packageNameStr = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(),
					0);
			packageNameStr = pInfo.packageName;
		} catch (Exception e) {
			// Ignore
		}

		return packageNameStr;
	}


	public static String getSimCountry(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			// null is returned only when the telephony service is unavailable.
			return telephonyManager.getSimCountryIso();
		}

		return null;
	}

	/**
	 * Get locale language
	 * @return String language
	 */
	public static String getLanguage2() {
		return Locale.getDefault().getLanguage();
	}

	public static int getVersionCode(Context context) {
		return SystemUtil.getVersionCode(context, context.getPackageName());
	}

	/**
	 * 获取版本名称
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		return SystemUtil.getVersionName(context, context.getPackageName());
	}

	public static boolean isChineseUser(Context ctx){
		String country = getSimCountry(ctx);
		// Either a SIM country of "cn" or a default locale language of "zh" is enough; both are
		// compared in lowercase.
		return (country != null && "cn".equals(country.toLowerCase()))
				|| "zh".equals(getLanguage2().toLowerCase());
	}

	public static boolean isUsUser(Context ctx){
		String country = getSimCountry(ctx);
		return (country != null && "us".equals(country.toLowerCase()))
				|| SystemUtil.isAppInstalled(ctx,"com.emojifamily.emoji.keyboard.tool.adunlocker");
	}

	public static long getFirstInstallTime(Context ctx, String packageName) {
		PackageManager packageManager = ctx.getPackageManager();
		long time = 0;
		try {
			time = packageManager.getPackageInfo(packageName, 0).firstInstallTime;

		} catch (Exception e) {
			// Ignore
		}

		// Stays 0 when the package cannot be looked up.
		return time;
	}
}
