/*
 * Builds view, send-to and share intents for store pages, web addresses, feedback mail and the
 * share sheet, and starts all of them through start. start adds FLAG_ACTIVITY_NEW_TASK when the
 * context is not an activity, as the platform requires, and reports failure as false instead of
 * throwing. Store links try the market: scheme first and fall back to the Play Store web details
 * page when nothing handles it. The many open and rate methods are plain aliases of launch with no
 * campaign.
 */
package com.prinono.callfree.modules.store;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.textfun.text.free.call.R;

/**
 * Opens outside pages: the Play Store pages of apps, web pages, mail and the share sheet. Every
 * start goes through a new task when the context is not an activity.
 */
public class StoreLauncher {
    private static final String TAG = "StoreLauncher";
    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";

    /** Opens the app's store page, tagging the visit with the campaign it came from. */
    public static void launch(Context context, String packageName, String campaign) {
        String referrer = "";
        if (!TextUtils.isEmpty(campaign)) {
            // The referrer parameters are encoded as one value; for example, campaign "menu" gives
            // &referrer= followed by the encoded utm_source set to this app's package and
            // utm_campaign=menu.
            referrer = "&referrer=" + Uri.encode("utm_source=" + context.getPackageName() + "&utm_campaign=" + campaign);
        }
        // The fallback keeps the same package and referrer; only the scheme prefix changes.
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS + packageName + referrer)))) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_DETAILS + packageName + referrer)));
        }
    }

    public static void openStore(Context context, String packageName) {
        launch(context, packageName, null);
    }

    public static void openStorePage(Context context, String packageName) {
        launch(context, packageName, null);
    }

    public static void openAppInMarket(Context context, String packageName) {
        launch(context, packageName, null);
    }

    public static void rateApp(Context context, String packageName) {
        launch(context, packageName, null);
    }

    public static void openInStore(Context context, String packageName, String campaign) {
        launch(context, packageName, campaign);
    }

    /** Shows the plugin's promotion page (EmojiMediumActivity), whose button opens its store page. */
    public static void requestInstall(Context context, String packageName, String campaign) {
        // The class is named by string within this app's package; if no such activity exists,
        // start only logs the failure.
        Intent intent = new Intent().setClassName(context, "com.prinono.callfree.modules.msg.settings.emoji.EmojiMediumActivity");
        start(context, intent.putExtra("target", packageName).putExtra("campaign", campaign));
    }

    /** Opens a market link ("market://..." or a web address). */
    public static void openMarketUri(Context context, String marketUri) {
        if (TextUtils.isEmpty(marketUri)) {
            return;
        }
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)))
                && marketUri.startsWith(MARKET_DETAILS)) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_DETAILS + marketUri.substring(MARKET_DETAILS.length()))));
        }
    }

    public static void launchStore(Context context, String marketUri) {
        openMarketUri(context, marketUri);
    }

    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openTranslationHelp(Context context) {
        openUrl(context, context.getString(R.string.translation_help_url));
    }

    public static void openFacebookPage(Context context) {
        openUrl(context, context.getString(R.string.facebook_page_url));
    }

    /** Writes a feedback mail to the support address, with the device info in its body. */
    public static void sendEmail(Context context, String deviceInfo) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject, context.getString(R.string.app_name)));
        // Two blank lines come first, leaving room for the user to write above the device info.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + (deviceInfo == null ? "" : deviceInfo));
        start(context, intent);
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser intent is the one started, so it is the one that receives the new-task flag.
        start(context, Intent.createChooser(intent, context.getString(R.string.share_via)));
    }

    /**
     * A null context returns false without trying. SecurityException is caught together with the
     * missing-activity case, and both return false.
     */
    private static boolean start(Context context, Intent intent) {
        if (context == null) {
            return false;
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "No activity for " + intent, e);
            return false;
        }
    }
}
