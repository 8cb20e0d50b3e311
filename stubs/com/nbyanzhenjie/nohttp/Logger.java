/*
 * Stand-in for the NoHttp HTTP client library, which no registry serves: a small working
 * replacement on HttpURLConnection with only the members this SDK calls.
 */
package com.nbyanzhenjie.nohttp;

import android.util.Log;

public class Logger {
    private static boolean sDebug = false;
    private static String sTag = "NoHttp";

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void i(Object msg) {
        if (sDebug) {
            Log.i(sTag, String.valueOf(msg));
        }
    }
}
