/*
 * Thin wrappers around SharedPreferences over two private files: one named by
 * BaseApplication.getZtName() and a per-user one named by that value followed by getUserName().
 * The typed getters apply fixed or caller-given defaults. putValue picks the editor method from
 * the value's runtime type and saves with apply.
 */
package app.order3;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArraySet;

import com.fensatra.t1fy.activity.BaseApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public final class PrefsUtil {
    public static SharedPreferences getAppPrefs(Context context) {
        return context.getSharedPreferences(BaseApplication.getZtName(), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getUserPrefs(Context context) {
        return context.getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE);
    }

    public static Set<String> getStringSet(SharedPreferences prefs, String key) {
        // Missing keys yield an empty set instead of null.
        return prefs.getStringSet(key, Collections.EMPTY_SET);
    }

    public static int getInt(SharedPreferences prefs, String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static long getLong(SharedPreferences prefs, String key) {
        // Missing keys read as 0.
        return prefs.getLong(key, 0);
    }

    public static String getString(SharedPreferences prefs, String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static boolean getBoolean(SharedPreferences prefs, String key) {
        return getBoolean(prefs, key, false);
    }

    public static boolean getBoolean(SharedPreferences prefs, String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static <T> void putValue(Context context, String key, T value) {
        // The Context form writes to the per-user file, not the app file.
        putValue(getUserPrefs(context), key, value);
    }

    public static <T> void putValue(SharedPreferences pref, String key, T value) {
        SharedPreferences.Editor editor = pref.edit();
        // Types outside these branches (Double, null, lists) put nothing, though apply still runs.
        // A String[] is stored as a set, which loses order and duplicates.
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof String)
            editor.putString(key, value.toString());
        else if (String[].class.isInstance(value))
            editor.putStringSet(key, new ArraySet<>(Arrays.asList(((String[]) value))));

        // apply updates memory at once and writes to disk in the background, so no success result
        // is returned.
        editor.apply();
    }
}
