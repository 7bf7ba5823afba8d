/*
 * Static helpers, imported by every test, that act on the one Robolectric application of the
 * running test. They write signed-in users, answered counts and assets straight into the app's
 * preferences and content provider, launch MainActivity, run the main looper, and read back the
 * shown screen and the Analytics log. State written before launch() is what the activity sees when
 * it is created. idle() must run before reading anything that the app posts to the main looper.
 */
package com.qualadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonParser;

import java.util.Calendar;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.StandInServer;

/** What the tests put in the store and read off the app. */
final class TestData {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks now due on the main looper. Tasks set for later need the clock moved, as
     * ShadowLooper.idleMainLooper does in the widget test.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the server already running, if there is one, rather than starting a second one.
     */
    static StandInServer server() {
        return StandInServer.start(app().getString(R.string.api_base_url));
    }

    /**
     * commit writes synchronously, so the new user is in place before the next read.
     */
    static void signIn(int userId) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(UserHelper.KEY_ACTIVE_USER, userId).commit();
    }

    /**
     * daysAgo 0 is today and 1 is yesterday, in local time. Calendar.add also rolls the month and
     * year when the day crosses their ends.
     */
    static void answered(int daysAgo, int count) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        ContentValues values = new ContentValues();
        values.put("date", DateFormatUtils.format(day, "yyyy-MM-dd"));
        values.put("count", count);
        app().getContentResolver().insert(AssetHelper.QUESTIONS_ANSWERED, values);
    }

    static void putAsset(String type, String json) {
        app().getContentResolver().insert(AssetHelper.ASSETS, AssetHelper.assetValues(type, JsonParser.parseString(json).getAsJsonObject()));
    }

    /** Replaces text in the JSON of a shipped asset. */
    static void editAsset(String type, int id, String from, String to) {
        // The replace is plain text and hits every occurrence, so "from" must appear only where
        // the change is meant. If no asset has this type and id, the cursor is empty and getString
        // throws.
        try (Cursor cursor = app().getContentResolver().query(AssetHelper.ASSETS, new String[]{"json"}, "type = ? AND id = ?",
                new String[]{type, String.valueOf(id)}, null)) {
            cursor.moveToFirst();
            putAsset(type, cursor.getString(0).replace(from, to));
        }
    }

    /** Whether an analytics event was recorded whose log line holds all the parts. */
    static boolean tracked(String... parts) {
        // True when a single Analytics line contains every part, not when the parts are spread
        // over several lines. With no parts, any Analytics line matches.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> {
            for (String part : parts) {
                if (!item.msg.contains(part)) {
                    return false;
                }
            }
            return true;
        });
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // The host's clock starts in 1970; the framework's "today" is to be the tests' today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // setup() runs the activity through create, start, resume and visible. A null intent gives
        // the default launch intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The text of the stand-in screen that MainActivity shows. */
    static String shownScreen(MainActivity activity) {
        // Idling first lets pending fragment transactions commit. The fragment's view must be a
        // TextView, or the cast throws.
        idle();
        return ((TextView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()).getText().toString();
    }

    /** Lets an activity of another app handle the intent. */
    static void addHandler(Intent intent, String packageName) {
        // Only the package and the class name are filled in, and the class name is the package
        // plus ".Handler". The package manager then resolves this intent to that activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Handler";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
