/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): 
 * there is no TapTap client here, so the review page never opens.
 */
package com.tds.common.utils;

import android.content.Context;

public class TapGameUtil {
    public static boolean openReviewInTapTap(Context context, String appId) {
        return false;
    }
}
