/*
 * Keeps one process-wide ProgressDialog behind a lazily created singleton. init first hides any
 * dialog it holds, then builds a new non-cancelable one for the given context. setLabel, show and
 * hide do nothing until init has run.
 */
package com.belsano.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局加载提示
 */
public class NBLoading {
    private static NBLoading sInstance;
    private ProgressDialog mDialog;

    public static synchronized NBLoading getInstance() {
        if (sInstance == null) {
            sInstance = new NBLoading();
        }
        return sInstance;
    }

    public NBLoading init(Context context, String label) {
        hide();
        mDialog = new ProgressDialog(context);
        mDialog.setCancelable(false);
        mDialog.setMessage(label);
        return this;
    }

    public NBLoading setLabel(String label) {
        if (mDialog != null) {
            mDialog.setMessage(label);
        }
        return this;
    }

    public void show() {
        // Both show and hide check isShowing, so repeated calls do nothing.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void hide() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
