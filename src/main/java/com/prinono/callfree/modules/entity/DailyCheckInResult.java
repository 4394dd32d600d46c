/*
 * Result of a daily check-in, exposed through getter and setter pairs over package-private fields:
 * credit amounts, streak and check counts, a result flag and a message.
 */
package com.prinono.callfree.modules.entity;

public class DailyCheckInResult {
    /**
     * The credit fields are boxed Double, so they stay null until set, and unboxing an unset one
     * into a double throws NullPointerException; the int and boolean fields default to 0 and
     * false.
     */
    Double check_credit;
    int consistent_times;
    Double current_credit;
    Double credit;
    int check_times;
    boolean result;
    String message;

    public Double getCheck_credit() {
        return check_credit;
    }

    public void setCheck_credit(Double check_credit) {
        this.check_credit = check_credit;
    }

    public int getConsistent_times() {
        return consistent_times;
    }

    public void setConsistent_times(int consistent_times) {
        this.consistent_times = consistent_times;
    }

    public Double getCurrent_credit() {
        return current_credit;
    }

    public void setCurrent_credit(Double current_credit) {
        this.current_credit = current_credit;
    }

    public Double getCredit() {
        return credit;
    }

    public void setCredit(Double credit) {
        this.credit = credit;
    }

    public int getCheck_times() {
        return check_times;
    }

    public void setCheck_times(int check_times) {
        this.check_times = check_times;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
