/*
 * Immutable row of the account-switch list: the raw name, its masked form, the last-login message
 * and two drawable resource ids.
 */
package com.belsano.ui.data;

/**
 * 切换账号列表的一项
 */
public class PassportSwitchUserListData {
    private final String userName;
    private final String hideUserName;
    private final String timeMsg;
    /**
     * PassportSwitchLogin builds every row with userIcon 0, which is never a valid resource id,
     * and the close drawable as deleteIcon.
     */
    private final int userIcon;
    private final int deleteIcon;

    public PassportSwitchUserListData(String userName, String hideUserName, String timeMsg, int userIcon, int deleteIcon) {
        this.userName = userName;
        this.hideUserName = hideUserName;
        this.timeMsg = timeMsg;
        this.userIcon = userIcon;
        this.deleteIcon = deleteIcon;
    }

    public String getUserName() {
        return userName;
    }

    public String getHideUserName() {
        return hideUserName;
    }

    public String getTimeMsg() {
        return timeMsg;
    }

    public int getUserIcon() {
        return userIcon;
    }

    public int getDeleteIcon() {
        return deleteIcon;
    }
}
