/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): 
 * a login failure.
 */
package com.tapsdk.bootstrap.exceptions;

public class TapError extends Exception {
    public TapError(String message) {
        super(message);
    }
}
