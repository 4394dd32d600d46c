/*
 * Plain holder for the rate version reply, keeping call rate rows and message rate rows as
 * separate lists. Either list is null when absent, since the getters do no defaulting.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

/**
 * Reply of the rate version check: result ("true" on success) and the call and message rate rows
 * newer than the versions sent.
 */
public class ServerRate {
    private String result;
    private List<CallRate> call;
    private List<MsgRate> msg_New;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public List<CallRate> getCall() {
        return call;
    }

    public void setCall(List<CallRate> call) {
        this.call = call;
    }

    public List<MsgRate> getMsg_New() {
        return msg_New;
    }

    public void setMsg_New(List<MsgRate> msg_New) {
        this.msg_New = msg_New;
    }
}
