/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): 
 * the signed-in user's token.
 */
package com.taptap.sdk;

public class AccessToken {
    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
