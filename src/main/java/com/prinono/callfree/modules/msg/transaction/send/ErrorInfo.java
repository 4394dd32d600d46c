package com.prinono.callfree.modules.msg.transaction.send;

/**
 * Built from a server message split at its single colon.
 */
public class ErrorInfo{
    public int errorCode;// numeric prefix of the server message plus 16
    public String errorMessage;

	/**
	 * Prints the shifted code, so "5:Busy" becomes "21:Busy".
	 */
	@Override
	public String toString() {
		return errorCode + ":" + errorMessage;
	}

}
