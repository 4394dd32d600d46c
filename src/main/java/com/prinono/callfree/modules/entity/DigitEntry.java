/*
 * Mutable holder for a dialled number split by country. It is built either all at once by the
 * four-argument constructor, or field by field through the setters after the empty one.
 */
package com.prinono.callfree.modules.entity;

/**
 * A dialled number split into its country calling code and the rest, with the country's name
 * and flag emoji (as a unicode string). The code is empty when no country was recognised.
 */
public class DigitEntry {
    /**
     * After the no-argument constructor this is null, not empty, until set. So the empty-code rule
     * holds only once a value is assigned.
     */
    private String code;
    private String number;
    private String flagUnicode;
    private String countryName;

    public DigitEntry() {
    }

    public DigitEntry(String code, String number, String flagUnicode, String countryName) {
        this.code = code;
        this.number = number;
        this.flagUnicode = flagUnicode;
        this.countryName = countryName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFlagUnicode() {
        return flagUnicode;
    }

    public void setFlagUnicode(String flagUnicode) {
        this.flagUnicode = flagUnicode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
