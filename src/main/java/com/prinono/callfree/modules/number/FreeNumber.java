/*
 * Plain holder of two public phone-number strings, with no behavior.
 */
package com.prinono.callfree.modules.number;

public class FreeNumber {
    public String phone_number_format;
    public String phone_number;
}
