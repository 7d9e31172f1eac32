/*
 * Records and reads whether the user accepted the terms, using a boolean in the default
 * SharedPreferences.
 */
package com.valrabex.photohub.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtil {

    public static void setAcceptedTerms(Context pContext) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        SharedPreferences.Editor e = sharedPrefs.edit();
        // Only ever writes true; nothing in this class sets it back to false.
        e.putBoolean("pHasAccepted", true);
        e.commit();
    }

    public static boolean hasAcceptedTerms(Context pContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        // Defaults to false until setAcceptedTerms has run.
        return prefs.getBoolean("pHasAccepted", false);
    }
}
