/*
 * Immutable login drop-down row: the account name and a drawable id the adapter sets as the delete
 * icon's background.
 */
package com.belsano.ui.data;

/**
 * 登录页账号下拉列表的一项
 */
public class PassportUserListData {
    private final String name;
    private final int icon;

    public PassportUserListData(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
