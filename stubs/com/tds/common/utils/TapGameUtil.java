/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): asks the TapTap client,
 * where one is installed, to show the game's review page.
 */
package com.tds.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TapGameUtil {
    public static boolean openReviewInTapTap(Context context, String appId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("taptap://taptap.com/app?tab_name=review&app_id=" + Uri.encode(appId)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
