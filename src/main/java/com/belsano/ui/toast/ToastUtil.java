/*
 * Shows nothing when the application context is unset or msg is null or empty. Callers can
 * therefore pass optString results directly, since a missing msg yields "".
 */
package com.belsano.ui.toast;

import android.view.Gravity;
import android.widget.Toast;

import com.belsano.main.BELSANOApplication;

/**
 * 居中显示的短提示
 */
public class ToastUtil {

    public static void showShortToastCenter(String msg) {
        if (BELSANOApplication.getAppContext() == null || msg == null || msg.isEmpty()) {
            return;
        }
        Toast toast = Toast.makeText(BELSANOApplication.getAppContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
