/*
 * Plain holder for a missed-call reply: a result flag, a call time, a message and a list of call
 * records, with getters and setters and no other logic. The field names keep their mixed casing,
 * which matters to any reflection-based mapping, such as Gson, that matches keys to field names.
 */
package com.prinono.callfree.modules.billing;

import java.util.List;

public class MissCallBean {

    private String result;
    private String call_time;
    private String message;
    private List<CallDataBean> call_data;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getCall_time() {
        return call_time;
    }

    public void setCall_time(String call_time) {
        this.call_time = call_time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<CallDataBean> getCall_data() {
        return call_data;
    }

    public void setCall_data(List<CallDataBean> call_data) {
        this.call_data = call_data;
    }

    /**
     * One call record: caller and callee numbers, status, UUID, start time and child sid.
     */
    public static class CallDataBean {

        private String FromNum;

        private String ToNum;

        private String CallStatus;

        private String CallUUID;

        /**
         * The start time is a 32-bit int, so a value outside the int range cannot be held here.
         */
        private int StartTime;

        private String ChildSid;


        public String getCallUUID() {
            return CallUUID;
        }

        public void setCallUUID(String callUUID) {
            this.CallUUID = callUUID;
        }

        public String getCallStatus() {
            return CallStatus;
        }

        public void setCallStatus(String status) {
            this.CallStatus = status;
        }

        public String getFromNum() {
            return FromNum;
        }

        public String getChildSid() {
            return ChildSid;
        }

        public void setChildSid(String childSid) {
            ChildSid = childSid;
        }

        public void setFromNum(String fromNum) {
            this.FromNum = fromNum;
        }

        public String getToNum() {
            return ToNum;
        }

        public void setToNum(String toNum) {
            this.ToNum = toNum;
        }

        public int getStartTime() {
            return StartTime;
        }

        public void setStartTime(int startTime) {
            this.StartTime = startTime;
        }
    }
}
