/*
 * Carries the reply to a number purchase as a plain mutable holder: each private field has a
 * getter and setter that return or store it unchanged, with no validation or conversion. Unset
 * fields read as Java's defaults (false, 0, 0.0 or null). Nothing links one field to another, so
 * result, message and the rest can be set in any combination.
 */
package com.prinono.callfree.network.bean;

public class BuyNumberResponse {

    private boolean result;
    private String number;
    /**
     * PhoneNumber is a separate field from number; setting one never fills the other, so a caller
     * reading either may see null.
     */
    private String PhoneNumber;
    private String carrier;
    private String message;
    /**
     * credit is a double while every rate below is a String, so any arithmetic on rates needs the
     * caller to parse them first.
     */
    private double credit;
    private String api_id;
    private String added_on;
    private String endpoint_id;
    private String username;
    private String SmsApplicationSid;
    private String VoiceApplicationSid;
    /**
     * Rates are kept as text exactly as set; an empty or non-numeric value passes through
     * unchecked.
     */
    private String monthly_rental_rate;
    private String voice_rate;
    private String sms_rate;
    /**
     * voice_enabled and sms_enabled are ints rather than booleans; this class gives no meaning to
     * any value, and both read 0 until set.
     */
    private int voice_enabled;
    private int sms_enabled;

    public String getAdded_on() {
        return added_on;
    }

    public void setAdded_on(String added_on) {
        this.added_on = added_on;
    }

    public String getApi_id() {
        return api_id;
    }

    public void setApi_id(String api_id) {
        this.api_id = api_id;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public String getEndpoint_id() {
        return endpoint_id;
    }

    public void setEndpoint_id(String endpoint_id) {
        this.endpoint_id = endpoint_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMonthly_rental_rate() {
        return monthly_rental_rate;
    }

    public void setMonthly_rental_rate(String monthly_rental_rate) {
        this.monthly_rental_rate = monthly_rental_rate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    /**
     * Named getResult rather than isResult, unlike CreditInfoResponse; callers reach it by this
     * exact name.
     */
    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getSmsApplicationSid() {
        return SmsApplicationSid;
    }

    public void setSmsApplicationSid(String smsApplicationSid) {
        SmsApplicationSid = smsApplicationSid;
    }

    public int getSms_enabled() {
        return sms_enabled;
    }

    public void setSms_enabled(int sms_enabled) {
        this.sms_enabled = sms_enabled;
    }

    public String getSms_rate() {
        return sms_rate;
    }

    public void setSms_rate(String sms_rate) {
        this.sms_rate = sms_rate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getVoiceApplicationSid() {
        return VoiceApplicationSid;
    }

    public void setVoiceApplicationSid(String voiceApplicationSid) {
        VoiceApplicationSid = voiceApplicationSid;
    }

    public int getVoice_enabled() {
        return voice_enabled;
    }

    public void setVoice_enabled(int voice_enabled) {
        this.voice_enabled = voice_enabled;
    }

    public String getVoice_rate() {
        return voice_rate;
    }

    public void setVoice_rate(String voice_rate) {
        this.voice_rate = voice_rate;
    }

}
