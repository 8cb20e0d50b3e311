/*
 * Resolves a resource id from type and name within the app's own package; getIdentifier returns 0
 * when nothing matches.
 */
package com.belsano.helper.utils;

import android.content.Context;

/**
 * 按类型和名称查找资源ID
 */
public class GetResourceIDUtils {

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
