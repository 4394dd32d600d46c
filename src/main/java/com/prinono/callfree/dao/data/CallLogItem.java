package com.prinono.callfree.dao.data;

/**
 * One call record. Strings start empty and numbers start at 0, while id and type start at -1, so
 * toString prints no nulls unless a setter was given one.
 */
public class CallLogItem {

  private long id = -1;
  private int type = -1;
  private String number = "";
  private String outNumber = "";
  private long date = 0;
  private long dateStart = 0;
  private long duration = 0;
  private String lookup = "";
  private String name = "";

  private String reserve1 = "";
  private String reserve2 = "";
  private String reserve3 = "";

  public long getDateStart() {
    return dateStart;
  }

  public long getDuration() {
    return duration;
  }

  public String getNumber() {
    return number;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setDateStart(long dateStart) {
    this.dateStart = dateStart;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setLookup(String lookup) {
    this.lookup = lookup;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public void setOutNumber(String outNumber) {
    this.outNumber = outNumber;
  }

  public void setReserve1(String reserve1) {
    this.reserve1 = reserve1;
  }

  public void setReserve2(String reserve2) {
    this.reserve2 = reserve2;
  }

  public void setReserve3(String reserve3) {
    this.reserve3 = reserve3;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Labels carry an "m" prefix that the field names lack. Anything parsing this output must use
   * the labels.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("CallLogItem{");
    sb.append("mId=").append(id);
    sb.append(", mType=").append(type);
    sb.append(", mNumber='").append(number).append('\'');
    sb.append(", mOutNumber='").append(outNumber).append('\'');
    sb.append(", mDate=").append(date);
    sb.append(", mDateStart=").append(dateStart);
    sb.append(", mDuration=").append(duration);
    sb.append(", mLookup='").append(lookup).append('\'');
    sb.append(", mName='").append(name).append('\'');
    sb.append(", mReserve1='").append(reserve1).append('\'');
    sb.append(", mReserve2='").append(reserve2).append('\'');
    sb.append(", mReserve3='").append(reserve3).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
