/*
 * Search filter for finding phone numbers: capability flags, address exclusions, and location
 * constraints such as area code, digits to contain, lata, postal code, rate center, region, nearby
 * coordinates or number, distance and country, plus a type string. Fields are public and also
 * wrapped by getter and setter pairs, so callers may use either route and both touch the same
 * field.
 */
package com.prinono.callfree.modules.entity;

/**
 * number parameter
 */
public class NumberParameter {

    /**
     * Beta is the only field given an initial value, true; every other boolean starts false and
     * every String starts null, so an unset constraint is null.
     */
    public boolean Beta = true;
    public boolean SmsEnabled;
    public String AreaCode;
    public boolean MmsEnabled;
    public String Contains;
    public boolean ExcludeAllAddressRequired;
    public boolean ExcludeForeignAddressRequired;
    public boolean ExcludeLocalAddressRequired;
    public String InLata;
    public String InPostalCode;
    public String InRateCenter;
    public String InRegion;
    /**
     * Coordinates are held as one String, not a pair of numbers; this class enforces no format.
     */
    public String NearLatLong;
    public String NearNumber;
    /**
     * Distance is a String like the other location values, so no numeric range is checked here.
     */
    public String Distance;
    public String Country;
    public boolean VoiceEnabled;
    /**
     * Unlike the others this field name starts lower case, and its accessors are getType and
     * setType.
     */
    public String type;

    public boolean isBeta() {
        return Beta;
    }

    /**
     * Setters only assign and do no validation, so any value, including null, is stored as given.
     */
    public void setBeta(boolean Beta) {
        this.Beta = Beta;
    }

    public boolean isSmsEnabled() {
        return SmsEnabled;
    }

    public void setSmsEnabled(boolean SmsEnabled) {
        this.SmsEnabled = SmsEnabled;
    }

    public String getAreaCode() {
        return AreaCode;
    }

    public void setAreaCode(String AreaCode) {
        this.AreaCode = AreaCode;
    }

    public boolean isMmsEnabled() {
        return MmsEnabled;
    }

    public void setMmsEnabled(boolean MmsEnabled) {
        this.MmsEnabled = MmsEnabled;
    }

    public String getContains() {
        return Contains;
    }

    public void setContains(String Contains) {
        this.Contains = Contains;
    }

    /**
     * The three exclude flags are independent booleans; nothing here stops all of them being set
     * together.
     */
    public boolean isExcludeAllAddressRequired() {
        return ExcludeAllAddressRequired;
    }

    public void setExcludeAllAddressRequired(boolean ExcludeAllAddressRequired) {
        this.ExcludeAllAddressRequired = ExcludeAllAddressRequired;
    }

    public boolean isExcludeForeignAddressRequired() {
        return ExcludeForeignAddressRequired;
    }

    public void setExcludeForeignAddressRequired(boolean ExcludeForeignAddressRequired) {
        this.ExcludeForeignAddressRequired = ExcludeForeignAddressRequired;
    }

    public boolean isExcludeLocalAddressRequired() {
        return ExcludeLocalAddressRequired;
    }

    public void setExcludeLocalAddressRequired(boolean ExcludeLocalAddressRequired) {
        this.ExcludeLocalAddressRequired = ExcludeLocalAddressRequired;
    }


    public String getInLata() {
        return InLata;
    }

    public void setInLata(String InLata) {
        this.InLata = InLata;
    }

    public String getInPostalCode() {
        return InPostalCode;
    }

    public void setInPostalCode(String InPostalCode) {
        this.InPostalCode = InPostalCode;
    }

    public String getInRateCenter() {
        return InRateCenter;
    }

    public void setInRateCenter(String InRateCenter) {
        this.InRateCenter = InRateCenter;
    }

    public String getInRegion() {
        return InRegion;
    }

    public void setInRegion(String InRegion) {
        this.InRegion = InRegion;
    }

    public String getNearLatLong() {
        return NearLatLong;
    }

    public void setNearLatLong(String NearLatLong) {
        this.NearLatLong = NearLatLong;
    }

    public String getNearNumber() {
        return NearNumber;
    }

    public void setNearNumber(String NearNumber) {
        this.NearNumber = NearNumber;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String Distance) {
        this.Distance = Distance;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String Country) {
        this.Country = Country;
    }

    public boolean isVoiceEnabled() {
        return VoiceEnabled;
    }

    public void setVoiceEnabled(boolean VoiceEnabled) {
        this.VoiceEnabled = VoiceEnabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
