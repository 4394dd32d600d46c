package com.prinono.callfree;

import backend.BackendServer;

import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;

import lib.net.retrofit.config.AppConfig;

/** The backend stand-in on loopback, and users signed in as the app's sign-in leaves them. */
public final class TestApp {

    private static BackendServer backend;

    private TestApp() {
    }

    /** The backend stand-in (one per test JVM), with the app pointed at it. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start();
        }
        AppConfig.backendUrl = backend.url();
        return backend;
    }

    /**
     * Signs in area + number: the backend account, and on the device what LoginVerifyCodeActivity
     * and SplashActivity leave (account info, the signed-in flag, invite code).
     */
    public static BackendServer.User signIn(String area, String number) throws Exception {
        BackendServer.User user = backend().account(area + number, area, number);
        AccountKitInfo info = new AccountKitInfo();
        info.setUid(area + number);
        info.setArea(area);
        info.setAreaNumber(area + number);
        info.setNumber(number);
        info.setType("phone_number_T_OR_F");
        TextFunUtils.saveAccountKitInfo(new Gson().toJson(info));
        SettingsStore.getInstance().putBoolean("pref_user_is_login", true);
        CommonUser.getCurrentUser().resetCommonUser();
        CommonUser.getCurrentUser().setInviteCode(user.inviteCode);
        return user;
    }
}
