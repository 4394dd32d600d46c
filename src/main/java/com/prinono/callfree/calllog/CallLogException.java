package com.prinono.callfree.calllog;

public class CallLogException extends Exception {
  /**
   * Fixed id keeps serialized instances readable when the class changes.
   */
  private static final long serialVersionUID = -7323249827281485390L;

  /**
   * Create an CallLog exception with the specified detail message.
   *
   * @param detailMessage A string describing the exception.
   */
  public CallLogException(String detailMessage) {
    super(detailMessage);
  }
}
