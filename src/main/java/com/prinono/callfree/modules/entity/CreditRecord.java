/*
 * Plain getter and setter holder for the credit record reply. Unlike NumberGroupData, getRecord
 * returns null when no list was set.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

/**
 * Reply of credit_record.php: result ("true" on success) and the account's credit records.
 */
public class CreditRecord {
    /**
     * A string, not a boolean, so callers compare it with "true".
     */
    private String result;
    private String message;
    private List<CreditRecordItem> record;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<CreditRecordItem> getRecord() {
        return record;
    }

    public void setRecord(List<CreditRecordItem> record) {
        this.record = record;
    }
}
