/*
 * Holds one renewal reply as plain fields with no checks, so an absent credit reads as 0.0 and an
 * absent message as null.
 */
package com.prinono.callfree.network.bean;

/**
 * Reply of renew_num.php: result and the credit left after the renewal.
 */
public class RenewResponse {
    private boolean result;
    private double credit;
    private String message;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
