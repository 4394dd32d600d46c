/*
 * Limits how often sends are allowed, using a process-wide singleton that remembers the time of
 * the last check.
 */
package com.prinono.callfree.modules.startup;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.config.RemoteConfigManager;

import java.util.concurrent.TimeUnit;

public class SmsFrequencyChecker {
    private long cachedThreshold = -1;
    private long lastSendTime = -1;

    private SmsFrequencyChecker() {

    }

    public static SmsFrequencyChecker getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static SmsFrequencyChecker instance = new SmsFrequencyChecker();
    }

    /**
     * The remote threshold is fetched on each call while it is still -1, as when the config object
     * was null. A config value of 0 stays cached and falls back to the 2-second default.
     */
    public boolean isSendAllowed() {
        //第一次，需要获取远程配置
        if (cachedThreshold == -1) {
            FirebaseRemoteConfig config = RemoteConfigManager.getInstance().getRemoteConfig();
            if (config != null) {
                cachedThreshold = config.getLong("long_sms_frequency_threshold_second");
            }
        }

        boolean result = true;
        long now = System.currentTimeMillis();

        //发送阈值默认为2，即间隔2秒就可发一条; the remote config threshold wins when it is set.
        long thresholdSeconds = cachedThreshold > 0 ? cachedThreshold : 2;
        // With a 2-second threshold, a call at 0 ms passes and one at 1500 ms fails. The time is
        // recorded even on failure, so a retry at 3000 ms also fails.
        if (lastSendTime != -1 && (now - lastSendTime) <= TimeUnit.SECONDS.toMillis(thresholdSeconds)) {
            result = false;
        }
        //更新上次请求接口的时间
        lastSendTime = now;

        return result;
    }

}
