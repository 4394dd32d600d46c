/*
 * Runs a few startup steps once, in the private constructor of a lazily created singleton: it
 * checks whether a given package is installed and reads the default display's width and height.
 */
package com.prinono.callfree.modules.startup;

import android.content.Context;
import android.view.WindowManager;

import app.util.SystemUtil;
import com.prinono.callfree.CallFreeApplication;

/**
 * App启动时，提前做一些初始化操作的类。
 */
public class AppStartup {

    private static final String AD_UNLOCKER_PACKAGE_NAME = "com.emojifamily.emoji.keyboard.tool.adunlocker";

    private void initAdUnlocker() {
        SystemUtil.isAppInstalled(CallFreeApplication.getInstance(), AD_UNLOCKER_PACKAGE_NAME);
    }

    public static AppStartup getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 直接调用一下该方法，就可以触发AppStartup初始化
     */
    public static void prepare() {
        // Calling getInstance loads InstanceHolder, whose static initializer builds the single
        // instance on first use only.
        getInstance();
    }

    private void readScreenSize() {
        WindowManager wm = (WindowManager) CallFreeApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();
    }

    private AppStartup() {
        initAdUnlocker();
        readScreenSize();
    }

    private static class InstanceHolder {
        private static AppStartup instance = new AppStartup();
    }

}
