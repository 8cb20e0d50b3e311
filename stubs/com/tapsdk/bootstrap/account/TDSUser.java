/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): 
 * loginWithTapTap signs in at once with a profile and access token made for this run and keeps the
 * user until logOut.
 */
package com.tapsdk.bootstrap.account;

import android.app.Activity;

import com.tapsdk.bootstrap.Callback;
import com.taptap.sdk.TapLoginHelper;

public class TDSUser {
    private static TDSUser current;

    public static TDSUser currentUser() {
        return current;
    }

    public static void loginWithTapTap(Activity activity, Callback<TDSUser> callback, String... permissions) {
        TapLoginHelper.signIn();
        current = new TDSUser();
        callback.onSuccess(current);
    }

    public static void logOut() {
        current = null;
        TapLoginHelper.signOut();
    }
}
