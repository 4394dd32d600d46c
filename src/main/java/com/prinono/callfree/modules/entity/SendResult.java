/*
 * Reply for a sent message: credit and price, message fields, result and error details; is_trial
 * starts at 2 and sms_remaining at 0.
 */
package com.prinono.callfree.modules.entity;

public class SendResult {
    public double credit, price;
    public String From, To, Body, status, price_unit, date_created, date_updated, date_sent, sid, units;

    public boolean result;
    public int error_code;
    public String error_message;
    public String message;
    public int is_trial = 2;
    public int sms_remaining = 0;
}
