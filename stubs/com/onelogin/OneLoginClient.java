/*
 * Stand-in for the carrier one-click login SDK (a sign-in service, not rebuilt): it gives a token
 * for the device's own line number, which the backend's /one-login/check turns back into the
 * number. A device without a line number fails, as a phone without a SIM card would.
 */
package com.onelogin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

public class OneLoginClient {
    private static String sAppId = "";

    public interface TokenListener {
        void onSuccess(String token);

        void onFailed(String msg);
    }

    public static void init(Context context, String appId) {
        sAppId = appId;
    }

    @SuppressWarnings("MissingPermission")
    public static void requestToken(Context context, TokenListener listener) {
        String number = null;
        try {
            number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException ignored) {
        }
        if (number == null || number.isEmpty()) {
            listener.onFailed("no line number");
            return;
        }
        listener.onSuccess(Base64.encodeToString((sAppId + ":" + number).getBytes(), Base64.NO_WRAP));
    }
}
