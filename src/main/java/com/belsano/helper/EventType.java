/*
 * Ad event kinds, each holding the lowercase string that getEventType returns.
 */
package com.belsano.helper;

/**
 * 广告事件类型
 */
public enum EventType {
    AD_SHOW("show"),
    AD_CLICK("click"),
    AD_REWARD("reward");

    private final String eventType;

    EventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
