/*
 * Any subclass overriding onCreate must call super.onCreate before setContentView.
 * requestWindowFeature here works only before content is added, and PassportSwitchLogin keeps this
 * order.
 */
package com.belsano.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import android.app.Dialog;

/**
 * SDK 窗口的基类：无标题、透明背景、点击外部不关闭
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setCanceledOnTouchOutside(false);
    }
}
