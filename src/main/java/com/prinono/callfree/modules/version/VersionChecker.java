/*
 * Runs the app's version checks from remote config values and stored preferences: an emergency
 * notice dialog, a forced-upgrade screen, a one-time what's-new dialog after an update, and an
 * offer of a newer store version. handleVersionChange records installed version codes and raises
 * the what's-new flags; checkOnLaunch reads those flags, so a launch shows what's-new only if
 * handleVersionChange has already run for it. The emergency methods share one static dialog,
 * created once and shown again while it stays referenced.
 */
package com.prinono.callfree.modules.version;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.common.firebase.push.PushData;
import com.common.firebase.push.PushWindowActivity;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.entity.NewVersionInfo;
import com.prinono.callfree.util.AssetReader;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import app.config.RemoteConfigManager;
import app.util.FirstOpenTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {

    /**
     * Shared by the show and dismiss methods; null means no dialog has been created yet or the
     * last one was dropped.
     */
    private static Dialog emergencyDialog;

    public static void dismissEmergencyDialog(){
        if (emergencyDialog!=null && emergencyDialog.isShowing()){
            try{
                // Dismiss failures are ignored, and the field is cleared in every case, so the
                // next show builds a new dialog.
                emergencyDialog.dismiss();
            }catch (Exception e){
            }
        }
        emergencyDialog =null;
    }

    public static int getFirstInstallVersionCode() {
        // Stays -1 until handleVersionChange records the first install.
        return SettingsStore.getInstance().getInt("VersionChecker_first_install_version_code", -1);
    }

    public static NewVersionInfo getStoredNewVersionInfo() {
        NewVersionInfo data = null;
        try {
            // The value must be JSON with int_versioncode, str_versionname and str_whatsnew.
            // Example: {"int_versioncode":120,"str_versionname":"1.2","str_whatsnew":"text"} gives
            // version 120. A missing field or bad JSON throws, is caught, and the method returns
            // null, the same as an empty value.
            String result = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_app_version_in_store");

            if (!TextUtils.isEmpty(result)) {
                String s = new String(result);

                JSONObject json_data = new JSONObject(s);
                int versionCode = json_data.getInt("int_versioncode");
                String versionName = json_data.getString("str_versionname");
                String versionDurl = json_data.getString("str_whatsnew");

                data = new NewVersionInfo();
                data.setVersionCode(versionCode);
                data.setVersionName(versionName);
                data.setWhatsNew(versionDurl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static int getPrevVersionCode(Context context) {
        // Stays -1 until handleVersionChange runs for the first time.
        return SettingsStore.getInstance().getInt("VersionChecker_prev_version_code", -1);
    }

    public static int getAppVersionCode(Context context) {
        int currMajorVersion = -1;
        String packageName = context.getPackageName();
        try {
            PackageInfo manager = context.getPackageManager().getPackageInfo(packageName, 0);
            // The integer versionCode field; the method returns -1 when the package lookup fails.
            currMajorVersion = manager.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return currMajorVersion;
    }

    @SuppressLint("LongLogTag")
    public static void showEmergencyFixPopup(Context context){
        try {

            String result = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_emergency_fix_popup");
            if (!TextUtils.isEmpty(result)) {
                JSONObject json_data = new JSONObject(result);
                // optBoolean gives false for a missing field, so the config has to enable the
                // popup explicitly; otherwise any dialog already shown is dismissed.
                boolean enable = json_data.optBoolean("enable");
                if (!enable){
                    dismissEmergencyDialog();
                    return;
                }
                String content = json_data.optString("content");
                if (!TextUtils.isEmpty(content)) {
                    // A dialog that already exists is shown again with the content it was built
                    // with; new content appears only after the field has been cleared.
                    if (emergencyDialog ==null){
                        emergencyDialog = DialogUtils.showEmergencyPopup(context,content);
                    }else if (!emergencyDialog.isShowing()) {
                        try {
                            emergencyDialog.show();
                        }catch (Exception e){
                            // If showing fails the field is cleared, so the next call builds a new
                            // dialog.
                            emergencyDialog =null;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same show-or-reuse logic as the emergency popup, but with content from the caller and no
     * enable check.
     */
    public static void showEmergencyContent(Context context,String content){
        if (emergencyDialog ==null){
            emergencyDialog = DialogUtils.showEmergencyPopup(context,content);
        }else if (!emergencyDialog.isShowing()) {
            try {
                emergencyDialog.show();
            }catch (Exception e){
                emergencyDialog =null;
            }
        }
    }

    public static void showForcedUpgradePopup(Context context){
        try {
            String result = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_forced_upgrade_popup");
            if (!TextUtils.isEmpty(result)) {
                JSONObject json_data = new JSONObject(result);
                PushData pushData = new PushData();
                // optString gives "" for a missing field, and the emptiness checks below treat
                // that as absent.
                pushData.title = json_data.optString(PushData.KEY_TITLE);
                pushData.content = json_data.optString(PushData.KEY_CONTENT);
                pushData.packageName =json_data.optString(PushData.KEY_PACKAGE_NAME);
                pushData.url =json_data.optString(PushData.KEY_URL) ;
                pushData.type = json_data.optString(PushData.KEY_TYPE);
                pushData.versionCode = json_data.optString(PushData.KEY_VERSION_CODE);
                pushData.versionName = json_data.optString(PushData.KEY_VERSION_NAME);
                pushData.forceShow = json_data.optBoolean(PushData.KEY_FORCE_SHOW,false);

                // Without both a package name and a URL there is nothing to open, and nothing is
                // stored.
                if (  TextUtils.isEmpty(pushData.packageName)
                        || TextUtils.isEmpty( pushData.url)){
                    return;
                }

                if (TextUtils.isEmpty(pushData.versionCode)){
                    pushData.versionCode = "0";
                }

                // The payload applies only when it names this exact package.
                if (!TextUtils.equals("com.textfun.text.free.call",pushData.packageName)){
                    return;
                }

                int currAppVersion =getAppVersionCode(context);
                int expectAppVersion =0;
                try{
                    // A version code that does not parse leaves 0, which is not above any real
                    // installed version, so nothing is triggered.
                    expectAppVersion =Integer.parseInt(pushData.versionCode);
                }catch (NumberFormatException e){
                }


                // Example: installed 100, config 105, nothing stored yet (the default is the
                // installed 100), so 105 > 100 sets the flag and stores 105. The next launch with
                // the same config finds 105 > 105 false and does nothing unless forceShow is true,
                // which retriggers on each launch while 105 stays above the installed version.
                if (expectAppVersion > currAppVersion
                        && (expectAppVersion>
                                SettingsStore.getInstance().getInt("int_force_upgrade_prev_app_version_code_in_store", currAppVersion)
                                || pushData.forceShow)){
                    SettingsStore.getInstance().putBoolean("bool_show_fore_upgrade_dialog",true);
                    SettingsStore.getInstance().putInt("int_force_upgrade_prev_app_version_code_in_store",expectAppVersion);
                }

                // Raised only by the check above. Clearing it after launch limits the popup to
                // one launch per trigger.
                if (SettingsStore.getInstance().getBoolean("bool_show_fore_upgrade_dialog", false) ){
                    Intent intent = new Intent(context, PushWindowActivity.class);
                    // NEW_TASK lets the screen start even when the context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(PushData.EXTRA_PUSH_DATA, pushData);
                    context.startActivity(intent);
                    SettingsStore.getInstance().putBoolean("bool_show_fore_upgrade_dialog",false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the store version is above the installed one; the preference writes
     * happen only the first time a given store version is seen.
     */
    public static boolean checkNewVersionAvailable(Context context){
        boolean newVersionAvailable = false;
        try {
            // Check the version info from remote config
            NewVersionInfo storedNewVersionInfo = getStoredNewVersionInfo();
            int appVersionCode = getAppVersionCode(context);
            int verCode = -1;
            if(storedNewVersionInfo!=null){
                verCode = storedNewVersionInfo.getVersionCode();
            }else{
                // Without store info the installed version is used, so the comparison below fails
                // and false is returned.
                verCode = appVersionCode;
            }

            if (verCode > appVersionCode) {
                // Defaults to the installed version, so the first store version above it counts as
                // new.
                int prev_app_version_code_in_store = SettingsStore.getInstance().getInt("int_prev_app_version_code", appVersionCode);
                // is first upgrade available app installed
                if (verCode > prev_app_version_code_in_store) {
                    SharedPreferences.Editor change = SettingsStore.getInstance().getEditor();
                    change.putBoolean("pref_left_profile_about", true);
                    change.putBoolean("is_show_update_dialog", true);
                    change.putInt("int_prev_app_version_code", verCode);
                    // commit writes synchronously, so the flags are stored before
                    // createUpgradeIntent reads them.
                    change.commit();
                }

                newVersionAvailable = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return newVersionAvailable;
    }

    public static boolean shouldShowWhatsNew(Context context) {
        return SettingsStore.getInstance().getBoolean("VersionChecker_show_whats_new", false);
    }

    public static Intent createUpgradeIntent(Activity activity) {
        // An absent flag counts as true; checkNewVersionAvailable raises it, and nothing in this
        // method clears it.
        if (!SettingsStore.getInstance().getBoolean("is_show_update_dialog", true))
            return null;

        NewVersionInfo storedNewVersionInfo = getStoredNewVersionInfo();
        if (storedNewVersionInfo != null) {
            Intent intent = new Intent(activity, UpgradeAppWithinActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The info object travels as an extra, so NewVersionInfo has to be Serializable or
            // Parcelable for this putExtra call.
            intent.putExtra("upgrade_info", storedNewVersionInfo);
            return intent;

        }
        return null;
    }

    public static CustomDialog createWhatsNewDialog(Context context, DialogInterface.OnClickListener onclick) {
        // Raised by handleVersionChange on each version change; it defaults to true when never
        // written.
        if (!SettingsStore.getInstance().getBoolean("pref_show_update_summary", true)) {
            return null;
        }

        PackageInfo pInfo = null;
        try {
            // Only versionName is used, in the dialog title.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
        }

        String releaseLog = AssetReader.readAssetText(context, "release.log");
        CustomDialog customDialog = null;
        if (pInfo != null) {

            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            builder.setTitle(context.getString(R.string.update_version_summary_title, pInfo.versionName));

            // A plain TextView becomes the dialog body and is filled with the asset file
            // release.log after build.
            TextView textView = new TextView(context);
            builder.setCustomView(textView);
            builder.setPositiveText(context.getResources().getString(R.string.btn_i_know));
            builder.setButtonListener(new CustomDialog.ButtonListener() {
                @Override
                public void onPositive(CustomDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onNegative(CustomDialog dialog) {

                }
            });
            customDialog = builder.build();
            TextView messageView = (TextView) customDialog.getCustomView();
            messageView.setText(releaseLog);
        }
        // Cleared even when package info was missing and no dialog was built, so each raise gives
        // at most one attempt.
        SettingsStore.getInstance().putBoolean("pref_show_update_summary", false);
        return customDialog;
    }

    /**
     * Compares the installed version with the last stored one. Example: no stored value means a
     * new install, and the current code is stored as current, first-install and previous. Stored
     * 100 with 105 installed stores previous 100, current 105, and raises both what's-new flags.
     * Any difference counts, so a downgrade raises them too; the same version writes nothing.
     */
    public static void handleVersionChange(Context context) {
        SharedPreferences.Editor prefsEditor = SettingsStore.getInstance().getEditor();

        int currentVersionCode = VersionChecker.getAppVersionCode(context);

        // are we upgrading?
        int prevVersionCode = SettingsStore.getInstance().getInt("VersionChecker_current_version_code", -1);
        if (prevVersionCode == -1) {
            FirstOpenTracker.trackNewInstall(context);
            prefsEditor.putInt("VersionChecker_current_version_code", currentVersionCode);
            prefsEditor.putInt("VersionChecker_first_install_version_code", currentVersionCode);
            prefsEditor.putInt("VersionChecker_prev_version_code", currentVersionCode);
            prefsEditor.commit();
        } else if (currentVersionCode != prevVersionCode) {
            FirstOpenTracker.trackUpdate(context);
            FirstOpenTracker.resetFirstOpen();
            prefsEditor.putInt("VersionChecker_prev_version_code", prevVersionCode);
            prefsEditor.putInt("VersionChecker_current_version_code", currentVersionCode);
            prefsEditor.putBoolean("VersionChecker_show_whats_new", true);
            prefsEditor.putBoolean("pref_show_update_summary", true);
            prefsEditor.commit();
        }
    }

    /**
     * The checks a main screen runs when it opens: the emergency notice, the forced upgrade, then
     * either the what's-new dialog (once after an update) or the offer of a newer store version
     * (once per store version).
     */
    public static void checkOnLaunch(Activity activity) {
        // Both dialogs and the activity start need a live activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showEmergencyFixPopup(activity);
        showForcedUpgradePopup(activity);
        if (shouldShowWhatsNew(activity)) {
            // The flag is cleared before building, so what's-new is tried once even if the builder
            // returns null; on that launch the store version is not checked.
            SettingsStore.getInstance().putBoolean("VersionChecker_show_whats_new", false);
            CustomDialog whatsNew = createWhatsNewDialog(activity, null);
            if (whatsNew != null) {
                whatsNew.show();
            }
        } else if (checkNewVersionAvailable(activity)) {
            Intent upgrade = createUpgradeIntent(activity);
            if (upgrade != null) {
                activity.startActivity(upgrade);
            }
        }
    }
}
