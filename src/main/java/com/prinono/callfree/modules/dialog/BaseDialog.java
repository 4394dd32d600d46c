package com.prinono.callfree.modules.dialog;

import android.app.Activity;

import f.i.a.a.c_2;

public class BaseDialog extends c_2 {

    public BaseDialog(Activity activity, int type) {
    }

}
