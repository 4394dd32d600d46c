/*
 * Holds the server's purchase reply. Because of the field initializers, any key missing from the
 * parsed JSON leaves result as "false", the counts as 0 and order_status as -1.
 */
package com.prinono.callfree.modules.billing;

public class SubResult {
    public String result = "false";
    public int sms_remaining = 0;
    public int call_remaining = 0;
    public String phone_number = "";
    public String message = "";
    public String Area = "";
    public String AreaNumber = "";
    public String Number = "";
    public String origin_transaction_id = "";
    public boolean diff_deviceid;
    public String provider = "";
    public int order_status = -1;
    public long date_expired = 0;


}
