/*
 * Holds the result of a call lookup as a plain mutable holder: every field is stored and returned
 * unchanged by its setter and getter, with nothing computed between them. Durations are ints and
 * rates and costs are doubles. TotalCost is whatever was set and is never derived here from
 * BillDuration and BillRate.
 */
package com.prinono.callfree.network.bean;

public class GetCallResultResponse {

    private boolean result;
    private String message;
    /**
     * The capitalised fields are assigned without this. in their setters because the parameter
     * name differs only in case, e.g. setBillDuration(billDuration) writes BillDuration.
     */
    private int BillDuration;
    private double BillRate;
    private String CallStatus;
    private String CallUUID;
    private int Duration;
    /**
     * StartTime and EndTime are kept as text with no parsing or ordering check, so EndTime may be
     * null while StartTime is set.
     */
    private String EndTime;
    private String FromNum;
    private String StartTime;
    private String ToNum;
    private double TotalCost;
    private double credit;

    public int getBillDuration() {
        return BillDuration;
    }

    public void setBillDuration(int billDuration) {
        BillDuration = billDuration;
    }

    public double getBillRate() {
        return BillRate;
    }

    public void setBillRate(double billRate) {
        BillRate = billRate;
    }

    public String getCallStatus() {
        return CallStatus;
    }

    public void setCallStatus(String callStatus) {
        CallStatus = callStatus;
    }

    public String getCallUUID() {
        return CallUUID;
    }

    public void setCallUUID(String callUUID) {
        CallUUID = callUUID;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public int getDuration() {
        return Duration;
    }

    public void setDuration(int duration) {
        Duration = duration;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public String getFromNum() {
        return FromNum;
    }

    public void setFromNum(String fromNum) {
        FromNum = fromNum;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getToNum() {
        return ToNum;
    }

    public void setToNum(String toNum) {
        ToNum = toNum;
    }

    public double getTotalCost() {
        return TotalCost;
    }

    public void setTotalCost(double totalCost) {
        TotalCost = totalCost;
    }
}
