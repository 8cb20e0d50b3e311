/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): 
 * the profile and access token of the signed-in user.
 */
package com.taptap.sdk;

import java.util.UUID;

public class TapLoginHelper {
    private static Profile profile;
    private static AccessToken accessToken;

    public static void signIn() {
        profile = new Profile(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        accessToken = new AccessToken(UUID.randomUUID().toString());
    }

    public static void signOut() {
        profile = null;
        accessToken = null;
    }

    public static Profile getCurrentProfile() {
        return profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return accessToken;
    }
}
