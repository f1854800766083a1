/*
 * Reads and writes the private "userinfo" preferences file. Booleans are stored as booleans and
 * every other value as its string form.
 */
package com.briritra.skydream.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    private static final String FILE_NAME = "userinfo";

    /**
     * 按值的类型保存
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();

        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            // Numbers are kept as text, so a uid saved as 5 must be read back with a String
            // default. A null value is stored as the text "null".
            editor.putString(key, String.valueOf(object));
        }
        // commit writes synchronously, so the value is saved before put returns.
        editor.commit();
    }

    /**
     * 按默认值的类型读取
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        }
        // Any default that is not a Boolean is read as a String.
        return sp.getString(key, (String) defaultObject);
    }
}
