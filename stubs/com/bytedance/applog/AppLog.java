/*
 * Stand-in for the ByteDance AppLog statistics SDK (an ad and statistics service, not rebuilt): 
 * records the config it is started with and the events it is given.
 */
package com.bytedance.applog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    public static InitConfig config;
    public static final List<String> events = new ArrayList<>();
    public static boolean encryptAndCompress;

    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
    }
}
