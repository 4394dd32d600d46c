/*
 * Holds a credit-status reply as a plain mutable holder whose getters and setters return and store
 * each field as is. It mirrors GetCreditResponse field for field, except that twmdn is an Object
 * and date_expired a boolean here. Code moving values between the two classes must therefore
 * convert those two fields. Unset fields read as false, 0, 0.0 or null.
 */
package com.prinono.callfree.network.bean;

public class CreditInfoResponse {

    private boolean result;
    private String message;
    private String check_times;
    private int consistent_times;
    /**
     * check_credit and check_times are Strings while current_credit and credit are doubles; the
     * two credit doubles are independent and neither is derived from the other.
     */
    private String check_credit;
    private double current_credit;
    private double credit;
    private String uid;
    /**
     * Declared as Object, so the getter hands back whatever was set with no cast; callers must
     * check its type before use.
     */
    private Object twmdn;
    private String valid;
    private String invite_quantity;
    private String invite_credit;
    private boolean check_enable;
    private boolean date_expired;
    /**
     * today_free is an int here but a double in LuckWeekResponse.
     */
    private int today_free;

    public String getCheck_credit() {
        return check_credit;
    }

    public void setCheck_credit(String check_credit) {
        this.check_credit = check_credit;
    }

    /**
     * This boolean getter uses the get prefix while date_expired and result use is; keep these
     * names when adding callers.
     */
    public boolean getCheck_enable() {
        return check_enable;
    }

    public void setCheck_enable(boolean check_enable) {
        this.check_enable = check_enable;
    }

    public String getCheck_times() {
        return check_times;
    }

    public void setCheck_times(String check_times) {
        this.check_times = check_times;
    }

    public int getConsistent_times() {
        return consistent_times;
    }

    public void setConsistent_times(int consistent_times) {
        this.consistent_times = consistent_times;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public double getCurrent_credit() {
        return current_credit;
    }

    public void setCurrent_credit(double current_credit) {
        this.current_credit = current_credit;
    }

    public boolean isDate_expired() {
        return date_expired;
    }

    public void setDate_expired(boolean date_expired) {
        this.date_expired = date_expired;
    }

    public String getInvite_credit() {
        return invite_credit;
    }

    public void setInvite_credit(String invite_credit) {
        this.invite_credit = invite_credit;
    }

    public String getInvite_quantity() {
        return invite_quantity;
    }

    public void setInvite_quantity(String invite_quantity) {
        this.invite_quantity = invite_quantity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getToday_free() {
        return today_free;
    }

    public void setToday_free(int today_free) {
        this.today_free = today_free;
    }

    public Object getTwmdn() {
        return twmdn;
    }

    public void setTwmdn(Object twmdn) {
        this.twmdn = twmdn;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

}
