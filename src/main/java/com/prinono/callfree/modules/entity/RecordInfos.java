/*
 * Server reply carrying a result string, a message and a list of RecordInfo rows; toString prints
 * the list through its own toString.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

public class RecordInfos {
    public String result;
    public String message;
    public List<RecordInfo> data;

    @Override
    public String toString() {
        return "RecordInfos{" +
                "result='" + result + '\'' +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
