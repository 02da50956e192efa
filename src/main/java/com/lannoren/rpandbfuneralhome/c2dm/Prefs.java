/*
 * Returns the app's default SharedPreferences, where the push code keeps deviceRegistrationID.
 */
package com.lannoren.rpandbfuneralhome.c2dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
