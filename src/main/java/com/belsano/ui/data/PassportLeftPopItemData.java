/*
 * Immutable side-panel entry: the constructor fixes its seven values, and the getters only return
 * them, with no checks or defaults.
 */
package com.belsano.ui.data;

/**
 * 侧边栏的一项
 */
public class PassportLeftPopItemData {
    private final String keyword;
    private final String url;
    private final String icon;
    private final String target;
    private final boolean red;
    private final String desc;
    /**
     * The getter for this flag keeps the field's name as isDefault, so there is no getIsDefault.
     */
    private final boolean isDefault;

    public PassportLeftPopItemData(String keyword, String url, String icon, String target, boolean red, String desc, boolean isDefault) {
        this.keyword = keyword;
        this.url = url;
        this.icon = icon;
        this.target = target;
        this.red = red;
        this.desc = desc;
        this.isDefault = isDefault;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getTarget() {
        return target;
    }

    public boolean isRed() {
        return red;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
