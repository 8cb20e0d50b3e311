/*
 * Stand-in for the ByteDance AppLog statistics SDK (an ad and statistics service, not rebuilt): 
 * the start configuration.
 */
package com.bytedance.applog;

public class InitConfig {
    public final String appId;
    public final String channel;
    public boolean logEnable;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
    }

    public void setEnablePlay(boolean enable) {
    }

    public void setImeiEnable(boolean enable) {
    }

    public void setMacEnable(boolean enable) {
    }

    public void setAndroidIdEnabled(boolean enable) {
    }

    public void setAutoTrackEnabled(boolean enable) {
    }

    public void setLogEnable(boolean enable) {
        logEnable = enable;
    }
}
