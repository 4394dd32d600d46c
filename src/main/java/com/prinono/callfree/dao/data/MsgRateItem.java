package com.prinono.callfree.dao.data;

/**
 * One row from the message rate query. The code comes from cntycode, and insmsPerMsg from
 * insmspermsg.
 */
public class MsgRateItem {
  public String code;
  public String description;
  public double insmsPerMsg;
  public double price;
}
