/*
 * Reacts to package broadcasts about three watched add-on packages by resetting the
 * kbd_emoji_style setting when the add-on it matches is uninstalled, and by storing or dropping
 * the installed version of one add-on under emoji_one_style_version.
 */
package com.prinono.callfree.modules.msg.keyboard.art;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.prinono.callfree.util.SettingsStore;

import app.util.SystemUtil;

public class ArtReceiver extends BroadcastReceiver {
	
	public ArtReceiver(){
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	int sdkVersion = Build.VERSION.SDK_INT;
    	
        String actionString = intent.getAction();
        // The data string has the form package:<name>, so the part after the colon is the package
        // name.
        String pkgName = intent.getDataString().split(":")[1];
		SharedPreferences.Editor editor =  SettingsStore.getInstance().getEditor();
        // Only a real uninstall counts here (EXTRA_REPLACING is false); a stored style of 4 is
        // then reset to "0".
        if (pkgName.contains("com.emojifamily.emoji.keyboard.style.happyemoji")
        		&& actionString.equals(Intent.ACTION_PACKAGE_REMOVED)
        		&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
        		int value = Integer.parseInt(SettingsStore.getInstance().getString("kbd_emoji_style", "0"));
        		if (value == 4) {
        			editor.putString("kbd_emoji_style", "0");
        			editor.commit();
				}
		}else if (pkgName.contains("com.emojifamily.emoji.keyboard.style.coloremoji")) {
			int value = Integer.parseInt(SettingsStore.getInstance().getString("kbd_emoji_style", "0"));
			if (actionString.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				if (value == 5 && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					editor.putString("kbd_emoji_style", "0");
				}
				editor.remove("emoji_one_style_version");
			}
			if (actionString.equals(Intent.ACTION_PACKAGE_REPLACED) || actionString.equals(Intent.ACTION_PACKAGE_ADDED)) {
				int tempVersion = 0;
				tempVersion = SystemUtil.getVersionCode(context, "com.emojifamily.emoji.keyboard.style.coloremoji"); 
				editor.putInt("emoji_one_style_version", tempVersion);
			}
			editor.commit();
		}else if (pkgName.contains("com.emojifamily.emoji.keyboard.font.twitteremoji")) {
			if (actionString.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				int value = Integer.parseInt(SettingsStore.getInstance().getString("kbd_emoji_style", "0"));
				if (value == 3 && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					editor.putString("kbd_emoji_style", "0");
					editor.commit();
				}
			}
		}
    }
    
}
