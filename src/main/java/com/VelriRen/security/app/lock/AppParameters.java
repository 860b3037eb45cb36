/*
 * Wraps one private SharedPreferences file named "AppParameters" and reads or writes single keys
 * in it. Missing int keys read as 0 and missing strings as "", which callers such as
 * MonitorService treat as unset. Setters use apply, so the new value is visible at once and is
 * written to disk later.
 */
package com.VelriRen.security.app.lock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings; setters take the value first and the key second.
 */
public class AppParameters {

    private SharedPreferences sp;

    public AppParameters(Context context) {
        sp = context.getSharedPreferences("AppParameters", Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public void setInt(int value, String key) {
        sp.edit().putInt(key, value).apply();
    }

    public void setString(String value, String key) {
        sp.edit().putString(key, value).apply();
    }

    public void setBoolean(boolean value, String key) {
        sp.edit().putBoolean(key, value).apply();
    }
}
