/*
 * Account record for a user's number: identifiers, endpoint, credentials, creation, update and
 * expiry strings, a verification number, voice, sms and mms flags, and gift_twmdn. Every String
 * starts empty rather than null, which keeps the equals calls in compareTo from failing until a
 * setter stores null. compareTo works as an all-fields match test rather than an ordering.
 */
package com.prinono.callfree.modules.entity;

import android.text.TextUtils;

public class TFUserInfo implements Comparable<TFUserInfo> {

    private String sid = "";
    private String phone_number = "";
    private String friendly_name = "";
    private String endpoint_id = "";

    private String username = "";
    private String password = "";
    private String date_created = "";
    private String date_updated = "";
    private String date_expired = "";
    private String verify_num="";

    /**
     * Capability flags default to false until set.
     */
    private boolean voice;
    private boolean sms;
    private boolean mms;

    private String gift_twmdn = "";

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getFriendly_name() {
        return friendly_name;
    }

    public void setFriendly_name(String friendly_name) {
        this.friendly_name = friendly_name;
    }

    public String getEndpoint_id() {
        return endpoint_id;
    }

    public void setEndpoint_id(String endpoint_id) {
        this.endpoint_id = endpoint_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getDate_updated() {
        return date_updated;
    }

    public void setDate_updated(String date_updated) {
        this.date_updated = date_updated;
    }

    public String getDate_expired() {
        return date_expired;
    }

    public void setDate_expired(String date_expired) {
        this.date_expired = date_expired;
        // Long.parseLong acts as a validity check only; its value is discarded. For example
        // "12345" is kept as is, while "never" or null makes parseLong throw and the field becomes
        // "0", so after this setter runs the field always holds text that parses as a long.
        try {
            Long.parseLong(date_expired);
        } catch (Exception e) {
            this.date_expired = "0";
        }
    }

    public boolean getVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    public boolean getSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public boolean getMms() {
        return mms;
    }

    public void setMms(boolean mms) {
        this.mms = mms;
    }

    public String getGift_twmdn() {
        return gift_twmdn;
    }

    public void setGift_twmdn(String gift_twmdn) {
        this.gift_twmdn = gift_twmdn;
    }

    public String getVerify_num() {
        return verify_num;
    }

    public void setVerify_num(String verify_num) {
        this.verify_num = verify_num;
    }

    @Override
    public String toString() {
        return "TFUserInfo{" +
                "sid='" + sid + '\'' +
                ", phone_number='" + phone_number + '\'' +
                ", friendly_name='" + friendly_name + '\'' +
                ", endpoint_id='" + endpoint_id + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", date_created='" + date_created + '\'' +
                ", date_updated='" + date_updated + '\'' +
                ", verify_num='" + verify_num + '\'' +
                ", voice=" + voice +
                ", sms=" + sms +
                ", mms=" + mms +
                ", gift_twmdn=" + gift_twmdn +
                '}';
    }

    /**
     * Same value as getGift_twmdn; compareTo uses this accessor for the gift_twmdn comparison.
     */
    public String getFreeNumber() {
        return gift_twmdn;
    }

    /**
     * Returns 1 only when userInfo is non-null and all fourteen fields match: strings through
     * equals, booleans through ==, and gift_twmdn through TextUtils.equals, which also treats two
     * nulls as equal. Any mismatch or a null argument gives 0; so does an exception, since a
     * NullPointerException from a null string field on the argument is caught and falls through to
     * return 0. A null field on this object only makes its equals call return false.
     */
    @Override
    public int compareTo(TFUserInfo userInfo) {
        try {
            if (userInfo != null && userInfo.getSid().equals(sid)
                    && userInfo.getPhone_number().equals( phone_number)
                    && userInfo.getFriendly_name().equals(friendly_name)
                    && userInfo.getEndpoint_id().equals(endpoint_id)
                    && userInfo.getUsername().equals(username)
                    && userInfo.getPassword().equals(password)
                    && userInfo.getDate_created().equals(date_created)
                    && userInfo.getDate_updated().equals(date_updated)
                    && userInfo.getDate_expired().equals(date_expired)
                    && userInfo.getVerify_num().equals(verify_num)
                    && userInfo.getVoice() == voice
                    && userInfo.getSms() == sms
                    && userInfo.getMms() == mms
                    && TextUtils.equals(userInfo.getFreeNumber(), gift_twmdn)
            )return 1;
        } catch (Exception e) {

        }
        return 0;
    }
}
