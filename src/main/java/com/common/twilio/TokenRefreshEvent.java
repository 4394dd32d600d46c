/*
 * Holds one result code fixed at construction; the protected constructor limits creation to this
 * package and subclasses.
 */
package com.common.twilio;

/*
 * Event carrying the result of an access token refresh: 200 when a token arrived, -1 otherwise.
 */
public class TokenRefreshEvent {
    protected TokenRefreshEvent(int result) {
        this.mResult = result;
    }

    public int getResult() {
        return mResult;
    }

    private int mResult;
}
