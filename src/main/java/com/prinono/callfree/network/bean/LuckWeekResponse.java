/*
 * Holds a reward reply as a plain mutable holder: setters store and getters return each field
 * unchanged, and unset fields read as false, 0.0 or null.
 */
package com.prinono.callfree.network.bean;

public class LuckWeekResponse {

    private boolean result;
    private String message;
    /**
     * dollar is text while today_credit, credit and today_free are doubles, so dollar needs
     * parsing before any arithmetic with them.
     */
    private String dollar;
    private double today_credit;
    private double credit;
    private double today_free;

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

    public String getDollar() {
        return dollar;
    }

    public void setDollar(String dollar) {
        this.dollar = dollar;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public double getToday_credit() {
        return today_credit;
    }

    public void setToday_credit(double today_credit) {
        this.today_credit = today_credit;
    }

    public double getToday_free() {
        return today_free;
    }

    public void setToday_free(double today_free) {
        this.today_free = today_free;
    }
}
