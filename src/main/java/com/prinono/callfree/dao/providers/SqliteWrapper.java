/*
 * Makes SmsProviderHelper's static calls reachable under a second class name that cannot be
 * instantiated.
 */
package com.prinono.callfree.dao.providers;

/**
 * The name ComposeMessageActivity uses for SmsProviderHelper.
 */
public final class SqliteWrapper extends SmsProviderHelper {
    private SqliteWrapper() {
    }
}
