/*
 * Bean describing one phone number offer: location fields (region, rate center, lata, country),
 * the number and its display name, and two int capability fields, each behind a getter and setter.
 */
package com.prinono.callfree.modules.entity;

public class NumberData {

    /**
     * Fields are private, so all access goes through the accessors below, whose names keep the
     * underscores of the fields.
     */
    private String region;
    private String rate_center;
    private String friendly_name;
    private String lata;
    private String phone_number;
    private String iso_country;
    /**
     * SMS and voice are ints, not booleans, and read 0 until set; the string fields start null.
     */
    private int SMS;
    private int voice;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRate_center() {
        return rate_center;
    }

    public void setRate_center(String rate_center) {
        this.rate_center = rate_center;
    }

    public String getFriendly_name() {
        return friendly_name;
    }

    public void setFriendly_name(String friendly_name) {
        this.friendly_name = friendly_name;
    }

    public String getLata() {
        return lata;
    }

    public void setLata(String lata) {
        this.lata = lata;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getIso_country() {
        return iso_country;
    }

    public void setIso_country(String iso_country) {
        this.iso_country = iso_country;
    }

    public int getSMS() {
        return SMS;
    }

    public void setSMS(int SMS) {
        this.SMS = SMS;
    }

    public int getVoice() {
        return voice;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }
}
