/*
 * Plain holder for a received-message reply: a result flag, a time, a message and a list of
 * message records. Each record can also present its text fields as a string map.
 */
package com.prinono.callfree.modules.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiveSmsBean {

    private String result;
    private String message_time;
    private String message;
    private List<MessageDataBean> message_data;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage_time() {
        return message_time;
    }

    public void setMessage_time(String message_time) {
        this.message_time = message_time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<MessageDataBean> getMessage_data() {
        return message_data;
    }

    public void setMessage_data(List<MessageDataBean> message_data) {
        this.message_data = message_data;
    }

    public static class MessageDataBean {

        private String Fnum;

        private String MessageSid;

        private String msg_type;

        private String Tnum;

        private String body;

        private String time;

        private int date_created;

        /**
         * One map is created per record and refilled on each getMap call, rather than being built
         * anew each time.
         */
        private Map<String, String> map = new HashMap<>();

        public String getFnum() {
            return Fnum;
        }

        public void setFnum(String fnum) {
            this.Fnum = fnum;
        }


        public String getMsg_type() {
            return msg_type;
        }

        public void setMsg_type(String msg_type) {
            this.msg_type = msg_type;
        }

        public String getTnum() {
            return Tnum;
        }

        public void setTnum(String tnum) {
            this.Tnum = tnum;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }


        public int getDate_created() {
            return date_created;
        }

        public void setDate_created(int date_created) {
            this.date_created = date_created;
        }

        public String getMessageSid() {
            return MessageSid;
        }

        public void setMessageSid(String messageSid) {
            this.MessageSid = messageSid;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        /**
         * Each call overwrites six keys with the current field values and returns the same map
         * instance, so extra keys a caller adds persist between calls. Null fields become null
         * values, which HashMap allows. The keys are spelled exactly as written, including
         * "toNUm", and date_created is not included.
         */
        public Map<String, String> getMap() {
            map.put("body", getBody());
            map.put("fromNum", getFnum());
            map.put("toNUm", getTnum());
            map.put("time", getTime());
            map.put("msg_type", getMsg_type());
            map.put("msg_id", getMessageSid());
            return map;
        }
    }
}
