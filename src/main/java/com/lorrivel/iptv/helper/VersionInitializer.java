/*
 * Records the current version code and name in preferences on every call. It stores them as the
 * first version only while FIRST_VERSION_CODE is still unset, which reads as zero.
 */
package com.lorrivel.iptv.helper;

import android.content.Context;

public class VersionInitializer {
    public static void init(Context context) {

        PrefsHelper.init(context);

        PrefsHelper.putInt("VERSION_CODE", 28);
        PrefsHelper.putString("VERSION_NAME", "1.7.0.2");



        if (PrefsHelper.getPreferences().getInt("FIRST_VERSION_CODE", 0) == 0) {
            //Primo utilizo
            PrefsHelper.putInt("FIRST_VERSION_CODE", 28);
            PrefsHelper.putString("FIRST_VERSION_NAME", "1.7.0.2");
        }


    }
}
