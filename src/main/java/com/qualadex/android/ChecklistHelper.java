/*
 * Records onboarding checklist actions per user in default SharedPreferences, as one string set
 * per active user.
 */
package com.qualadex.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The onboarding checklist: the items that each user has done. */
public class ChecklistHelper {

    /** For user 42: "key_checklist_completed_user_42". */
    public static final String KEY_CHECKLIST_COMPLETED_USER_X = "key_checklist_completed_user_%1$d";

    public static void completedChecklistAction(Context context, String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Locale.US keeps the user id in ASCII digits whatever the device locale.
        String key = String.format(Locale.US, KEY_CHECKLIST_COMPLETED_USER_X, UserHelper.getActiveUser(context));
        // A copy is edited because the set that getStringSet returns must not be changed; adding
        // an action already present leaves the set as it was.
        Set<String> completed = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        completed.add(action);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putStringSet(key, completed).apply();
    }
}
