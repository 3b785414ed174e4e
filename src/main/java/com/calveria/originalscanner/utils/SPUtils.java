/*
 * Reads and writes settings in one private preferences file through the application context held
 * by MyApplication, so it works only after MyApplication.onCreate has run. Both get and put choose
 * the typed SharedPreferences call from the runtime type of the value passed in.
 */
package com.calveria.originalscanner.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calveria.originalscanner.MyApplication;

/**
 * All settings live in one preferences file, FILE_NAME. Values are String, Integer, Boolean,
 * Float or Long; get reads by the default's type.
 */
public class SPUtils {

    public static final String FILE_NAME = "hbt_settings"; // 保存在手机里面的文件名

    private static SharedPreferences sp() {
        return MyApplication.get().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the default is null or of another type.
     */
    public static Object get(String key, Object defaultObject) {
        SharedPreferences sp = sp();
        // The default's type picks the getter, so get("k", 0) reads an int and get("k", 0L) reads
        // a long; asking for a key stored under another type throws ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return null;
    }

    public static void put(String key, Object object) {
        put(key, object, false);
    }

    /**
     * @param commit true: 同步写入(commit); false: 异步写入(apply)
     */
    public static void put(String key, Object object, boolean commit) {
        SharedPreferences.Editor editor = sp().edit();
        // A null or unsupported value writes nothing, yet the empty edit is still applied or
        // committed.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        }
        if (commit) {
            // commit writes to disk before it returns; apply updates memory at once and writes to
            // disk later.
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
