/*
 * Per-country call rate record holding inbound and outbound per-minute prices as strings.
 */
package com.prinono.callfree.modules.entity;

public class CallRate {
    public int version;
    public String invoicepermin;
    public String outvoicepermin;
    public String cntycode;


}
