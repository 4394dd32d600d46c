package com.common.twilio;

/*
 * Event carrying the result of registering with Twilio
 */
public class RegisterStateEvent {
    public static final int REGISTER_STATE_OK = 200;
    public static final int REGISTER_STATE_FAIL = -1;

    /**
     * Any int is stored without checking, so a state is not limited to the two constants.
     */
    protected RegisterStateEvent(int state) {
        this.mState = state;
    }

    public int getState() {
        return mState;
    }

    private int mState;
}
