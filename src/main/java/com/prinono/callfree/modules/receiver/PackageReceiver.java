/*
 * Keeps stored keyboard theme and emoji style settings in line with package add, remove and
 * replace broadcasts. Supported theme packages are tracked in a comma-separated list. Removing an
 * emoji add-on resets the selected style when it matches that add-on. This app's own package
 * restarts its services. When the selected theme package from getGoThemePkg is fully removed
 * rather than updated, theme settings fall back to the first resource entry, and after 1.5 seconds
 * the process exits if no theme package is set.
 */
package com.prinono.callfree.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import app.util.SystemUtil;

public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int version = Build.VERSION.SDK_INT;
        String action = intent.getAction();
        // The data string must look like "package:com.example.app"; the part after the colon,
        // "com.example.app", is the package name.
        String pkg = intent.getDataString().split(":")[1];
        SettingsStore settingsStore = SettingsStore.getInstance();
        SharedPreferences.Editor editor = settingsStore.getEditor();

        if ((action.equals(Intent.ACTION_PACKAGE_REMOVED) || Intent.ACTION_PACKAGE_ADDED.equals(action)) && ThemeCompatUtil.isSupportedThemePkg(pkg)) {
            String adPkgStr = SettingsStore.getInstance().getString("keyboard_theme_pkgs_installed", "");
            if (action.equals(Intent.ACTION_PACKAGE_ADDED) && ThemeCompatUtil.validThemePackage(context, pkg)) {
                // Entries carry a trailing comma, as in "a.b,c.d,", so the removal below deletes
                // "pkg," exactly. Only packages that pass validThemePackage are added.
                adPkgStr += (pkg + ",");
            } else if(action.equals(Intent.ACTION_PACKAGE_REMOVED) && adPkgStr.contains(pkg)){
                adPkgStr = adPkgStr.replace(pkg + ",", "");
            }
            SettingsStore.getInstance().putString("keyboard_theme_pkgs_installed", adPkgStr);
        }


        // Each emoji add-on is checked against one style value (4, 5 and 3 below). kbd_emoji_style
        // is reset to 0 only when that value is the selected one. Integer.parseInt throws if the
        // stored string is not numeric.
        if (pkg.contains("com.emojifamily.emoji.keyboard.style.happyemoji")
                && action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            if (Integer.parseInt(SettingsStore.getInstance()
                    .getString("kbd_emoji_style", "0")) == 4) {
                SettingsStore.getInstance().putString("kbd_emoji_style", "0");
            }
        }

        if (pkg.contains("com.emojifamily.emoji.keyboard.style.coloremoji")) {
            int emojiStyle = Integer.parseInt(SettingsStore.getInstance()
                    .getString("kbd_emoji_style", "0"));
            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                if (emojiStyle == 5) {
                    editor.putString("kbd_emoji_style", "0");
                }
                // The stored version is dropped on removal and rewritten from the installed
                // package on add or replace.
                editor.remove("emoji_one_style_version");
                editor.commit();
            }

            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)
                    || action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                int versionCode = SystemUtil.getVersionCode(context, "com.emojifamily.emoji.keyboard.style.coloremoji");
                editor.putInt("emoji_one_style_version", versionCode).commit();
            }
        }

        if (pkg.contains("com.emojifamily.emoji.keyboard.font.twitteremoji")
                && action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            if (Integer.parseInt(SettingsStore.getInstance()
                    .getString("kbd_emoji_style", "0")) == 3) {
                SettingsStore.getInstance().putString("kbd_emoji_style", "0");
            }
        }

        // Runs for this app's own package on any of the received actions.
        if ("com.textfun.text.free.call".equals(pkg)) {
            TextFunUtils.startCallManagerService(context);
            TextFunUtils.startPopupService(context);
            TextFunUtils.checkExpiration(context);
        }

        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // REPLACING is true when the removal is part of an update; skipping it keeps the theme
            // selection across the reinstall.
            boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            if (replacing) {
                return;
            }
            if (ThemeCompatUtil.getGoThemePkg(context).equals(pkg)) {
                int id[] = context.getResources().getIntArray(
                        R.array.message_themeId);

                String name[] = context.getResources().getStringArray(
                        R.array.message_theme);
                String packageName = SettingsStore.getInstance()
                        .getString("keyboard_theme_pkg", "");
                // The theme is reset only when the removed package is the one currently selected.
                if (TextUtils.isEmpty(pkg) || !pkg.equals(packageName)) {
                    return;
                }
                // Falls back to the first id and name in the theme arrays, with an empty package.
                editor.putString("keyboard_theme_id", String.valueOf(id[0]));
                editor.putString("keyboard_theme_pkg", "");
                editor.putString("keyboard_theme_name", name[0]);
                editor.commit();

                Handler handler = new Handler();
                // The Handler is created in onReceive on the main thread. After 1500 ms the
                // process exits if the theme package is still empty.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String theme = SettingsStore.getInstance().getString(
                                "keyboard_theme_pkg", "");

                        if (TextUtils.isEmpty(theme)) {
                            System.exit(0);
                        }
                    }
                }, 1500);

            }

        }
    }

}
