/*
 * Keeps one process-wide SharedPreferences file, IPTV_BILLING, opened by whichever init call comes
 * first; later init calls keep it. Each put applies its single value asynchronously and swallows
 * any exception, so a put before any init stores nothing and raises nothing.
 */
package com.lorrivel.iptv.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    static SharedPreferences preferences;

    /**
     * Returns null until one of the init methods has run.
     */
    public static SharedPreferences getPreferences(){
        return preferences;
    }

    /**
     * Both overloads do the same work, since an Activity is also a Context.
     */
    public static void init(Activity activity) {
        if (preferences==null) {
            preferences = activity.getSharedPreferences("IPTV_BILLING", Context.MODE_PRIVATE);
        }
    }

    public static void init(Context context) {
        if (preferences==null) {
            preferences = context.getSharedPreferences("IPTV_BILLING", Context.MODE_PRIVATE);
        }
    }

    public static void putInt(String key, int value){
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception ex){
        }
    }

    public static void putLong(String key, long value){
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.apply();
        } catch (Exception ex){
        }
    }

    public static void putString(String key, String value){
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception ex){
        }
    }
}
