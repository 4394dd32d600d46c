/*
 * Abstract HTTP response handler base whose constructor accepts an activity and an integer type
 * but keeps neither.
 */
package com.prinono.callfree.modules.dialog;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpResponseHandler;

public abstract class BaseDialog extends AsyncHttpResponseHandler {

    public BaseDialog(Activity activity, int type) {
    }

}
