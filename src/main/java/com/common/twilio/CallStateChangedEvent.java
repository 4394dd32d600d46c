/*
 * Event holding a call state code, with an optional caller and call id. The only constructors are
 * protected, so only subclasses or classes in this package create it. Fields not passed to a
 * constructor stay null.
 */
package com.common.twilio;

/*
 * CallStateChangedEvent is a event when  call state has changed
 */

public class CallStateChangedEvent {
  /*
   * event enum
   */
  public static final int CALL_STATE_CONNECTING = 1001;
  /**
   * State codes run from 1001 to 1007 in order; getState returns the value given to the
   * constructor, which does not check it against this list.
   */
  public static final int CALL_STATE_CONNECTED = 1002;
  public static final int CALL_STATE_DISCONNECTED = 1003;
  public static final int CALL_STATE_INCOMING_PENDING = 1004;
  public static final int CALL_STATE_INCOMING_CANCELED = 1005;
  public static final int CALL_STATE_INCOMING_ACCEPTED = 1006;
  public static final int CALL_STATE_INCOMING_REJECTED = 1007;
  public String getCallId() {
    return mCallId;
  }

  public String getFrom() {
    return mFrom;
  }

  public int getState() {
    return mState;
  }

  private String mCallId;
  private String mFrom;
  private int mState;

  protected CallStateChangedEvent(int state) {
    this.mState = state;
  }

  protected CallStateChangedEvent(int state, String from) {
    this.mState = state;
    this.mFrom = from;
  }

  protected CallStateChangedEvent(int state, String from, String id) {
    this.mState = state;
    this.mFrom = from;
    this.mCallId = id;
  }

}
