/*
 * Pairs a long start time with the boolean hadPutTracker.
 */
package com.prinono.callfree.modules.entity;

public class RecordLwDuration {
    public long startTime;
    public boolean hadPutTracker;
}
