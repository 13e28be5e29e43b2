/*
 * Writes and reads longs and dates in the preferences held by App, storing dates as epoch
 * milliseconds. Zero means "no date": putDate(null) writes 0, and getDate returns null for 0 or a
 * missing key. Writes with a null or empty key are dropped.
 */
package at.rallevex.android.kontomanager;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

public class SharedPrefsUtil {

    public static final String PREF_LAST_OPENING_DATE = "PREF_LAST_OPENING_DATE";

    private SharedPrefsUtil() {
    }

    public static void putDate(String token, Date date) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        if (date == null) {
            putLong(token, 0);
        } else {
            putLong(token, date.getTime());
        }
    }

    public static Date getDate(String token) {
        long value = getLong(token, 0);

        // A Date exactly at the epoch is also stored as 0, so it reads back as null too.
        if (value == 0) {
            return null;
        }

        return new Date(value);
    }

    public static void putLong(String token, long value) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // App.getSharedPrefs() is null before App.onCreate, so calling this earlier throws
        // NullPointerException.
        SharedPreferences.Editor editor = App.getSharedPrefs().edit();

        if (editor == null) {
            return;
        }

        editor.putLong(token, value);
        editor.apply();
    }

    public static long getLong(String token, long defaultValue) {
        return App.getSharedPrefs().getLong(token, defaultValue);
    }

}
