/*
 * Stand-in for the vendored XXPermissions library: the result callback of a permission request.
 */
package com.belsano.XXPermissions;

import java.util.List;

public interface OnPermission {
    void hasPermission(List<String> granted, boolean isAll);

    void noPermission(List<String> denied, boolean quick);
}
