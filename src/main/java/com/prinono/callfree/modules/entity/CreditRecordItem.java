/*
 * Plain getter and setter holder for one credit record row. Every value stays a string, so callers
 * parse dates and numbers themselves.
 */
package com.prinono.callfree.modules.entity;

/**
 * One row of the credit record: when it was made, the credit it gave and the coins (in
 * hundredths), all as the strings the server sends.
 */
public class CreditRecordItem {
    private String date_created;
    private String credit;
    /**
     * In hundredths per the class comment: a value of 250 stands for 2.50 coins.
     */
    private String coins;

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }
}
