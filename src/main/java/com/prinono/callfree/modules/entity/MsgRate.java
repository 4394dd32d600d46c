/*
 * Per-country SMS rate record with ISO code, description, price strings and a version.
 */
package com.prinono.callfree.modules.entity;

public class MsgRate {
    public String country;
    public String iso;
    public String description;
    public String price;
    public String insmsper;
    public int version;

}
