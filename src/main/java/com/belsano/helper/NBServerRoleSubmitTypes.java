/*
 * Kinds of server and role report for submitServerAndRole, each carrying the lowercase string
 * returned by getName.
 */
package com.belsano.helper;

/**
 * 角色信息提交类型
 */
public enum NBServerRoleSubmitTypes {
    ENTER_GAME("enter_game"),
    ROLE_LEVELUP("role_levelup"),
    SELECT_SERVER("select_server"),
    CREATE_ROLE("create_role"),
    SELECT_ROLE("select_role"),
    EXIT_GAME("exit_game");

    private final String name;

    NBServerRoleSubmitTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
