/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): 
 * the login result callback.
 */
package com.tapsdk.bootstrap;

import com.tapsdk.bootstrap.exceptions.TapError;

public interface Callback<T> {
    void onSuccess(T t);

    void onFail(TapError tapError);
}
