/*
 * Read-only contract for one ad configuration: fixed values such as key, title, placement, layout,
 * timeout and count limits, plus per-network values that each take an int network argument and
 * return an int.
 */
package com.prinono.callfree.modules.ads;

public interface AdSettings {
    public String getKey();
    public String getTitle();
    public int getVersion();
    public String getPlacement();
    public String getLayout();

    public int getTimeout();
    /**
     * Every getter in this interface whose name ends in For is keyed by the same int network
     * argument.
     */
    public int getOrderFor(int network);
    public int getPriorityFor(int network);
    public int getCapFor(int network);
    public int getLimitFor(int network);
    public int getMaxCount();
    public int getRefreshInterval();

    public String getTriggerMethod();
    public int getIntervalFor(int network);
    public int getWeightFor(int network);
    public float getPriceRatio();
    public int getRateFor(int network);
    public int getDelayFor(int network);
    public int getFloorFor(int network);
    public int getRetryFor(int network);
    public int getMinCount();

    public int getCountFor(int network);
}
