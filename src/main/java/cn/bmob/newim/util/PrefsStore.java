/*
 * Opens a named private SharedPreferences file of the IM client's context and reads or writes
 * single string and long values in it.
 */
package cn.bmob.newim.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bmob.newim.core.BmobIMClient;

/**
 * 按名称读写SharedPreferences
 */
public final class PrefsStore {

    private final SharedPreferences prefs;

    private PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * 获取指定名称的存储
     *
     * @param name SharedPreferences的名称
     * @return
     */
    public static PrefsStore getInstance(String name) {
        // Each call builds a new wrapper, so BmobIMClient must already hold its context.
        return new PrefsStore(BmobIMClient.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key) {
        // Returns 0 when the key is absent.
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
