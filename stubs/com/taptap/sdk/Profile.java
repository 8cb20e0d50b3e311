/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): 
 * the signed-in user's ids.
 */
package com.taptap.sdk;

public class Profile {
    private final String openid;
    private final String unionid;

    Profile(String openid, String unionid) {
        this.openid = openid;
        this.unionid = unionid;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }
}
