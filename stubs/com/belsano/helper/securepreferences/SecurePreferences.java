/*
 * Stand-in for the vendored SecurePreferences library: a plain SharedPreferences file by name,
 * without the library's encryption.
 */
package com.belsano.helper.securepreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {
    private final SharedPreferences preferences;

    public SecurePreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
