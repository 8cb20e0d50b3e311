/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt): 
 * keeps the config the game starts it with.
 */
package com.tapsdk.bootstrap;

import android.content.Context;

import com.tds.common.entities.TapConfig;

public class TapBootstrap {
    static TapConfig config;

    public static void init(Context context, TapConfig tapConfig) {
        config = tapConfig;
    }
}
