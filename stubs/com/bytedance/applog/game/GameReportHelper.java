/*
 * Stand-in for the ByteDance AppLog statistics SDK (an ad and statistics service, not rebuilt): 
 * records each reported event in AppLog.events.
 */
package com.bytedance.applog.game;

import com.bytedance.applog.AppLog;

public class GameReportHelper {
    public static void onEventRegister(String method, boolean isSuccess) {
        AppLog.events.add("register " + method + " " + isSuccess);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel, String currency, boolean isSuccess, int amount) {
        AppLog.events.add("purchase " + name + " " + id + " " + amount);
    }
}
