/*
 * Mutable ad policy holder whose defaults are click triggering, refresh off with interval 0, no
 * layout and timeout 0.
 */
package com.prinono.callfree.modules.entity;

public class AdPolicyData {

    public static final String AD_TRIGGER_CLICK = "click";
    public static final String AD_COVER_IMG_DOWN = "down";

    public String str_ad_trigger_method = AD_TRIGGER_CLICK;
    public int str_ad_refresh_interval = 0;
    public boolean bool_ad_refresh_enable = false;
    public String str_ad_layout = null;
    public int str_ad_timeout_interval = 0;
}
