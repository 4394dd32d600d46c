package com.prinono.callfree.dao.data;

/**
 * One row from the call rate query, with country and per-minute outgoing price.
 */
public class CallRateItem {
  public String country;
  public double outVoicePerMin;
}
