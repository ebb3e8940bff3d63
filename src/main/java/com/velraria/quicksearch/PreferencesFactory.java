/*
 * Returns the default SharedPreferences of the context's package, so every caller reads and writes
 * the same file.
 */
package com.velraria.quicksearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Every setting, search item and cached value lives in the app's one SharedPreferences file.
 */
public class PreferencesFactory {

    SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
