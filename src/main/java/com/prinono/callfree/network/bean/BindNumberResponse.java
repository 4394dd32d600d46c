/*
 * Holds one reply of the number bind as plain fields, each with a getter and a setter. Nothing is
 * checked or converted, so a field the reply leaves out stays false or null.
 */
package com.prinono.callfree.network.bean;

/**
 * Reply of the number bind (device_loginacct_new.php): result, whether the account was created,
 * the account's number (twmdn), the premium flag and, on failure, a "code:text" message.
 */
public class BindNumberResponse {
    private boolean result;
    private boolean create;
    private String twmdn;
    /**
     * Read through getPro rather than through an is-prefixed getter, unlike result and create.
     */
    private boolean pro;
    private String message;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public String getTwmdn() {
        return twmdn;
    }

    public void setTwmdn(String twmdn) {
        this.twmdn = twmdn;
    }

    public boolean getPro() {
        return pro;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
