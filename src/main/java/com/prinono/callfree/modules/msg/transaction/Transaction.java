package com.prinono.callfree.modules.msg.transaction;

import com.prinono.callfree.calllog.CallLogException;

/**
 * One outgoing message job: writes the message(s) into the store and starts (or performs) the
 * sending. Returns true when the caller must wait for a later result.
 */
public interface Transaction {
    boolean send(long token) throws CallLogException;
}
