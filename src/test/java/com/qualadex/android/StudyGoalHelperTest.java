/*
 * Checks StudyGoalHelper: saving a goal per user and uploading it, the dialog when the goal is
 * reached, the daily reminder alarm and its notification, and the prompt that opens the
 * notification settings. Tests sign in, record answered counts and launch MainActivity through
 * TestData. The server from server() collects uploaded profile states and is stopped after every
 * test. Robolectric's shadows of AlarmManager and NotificationManager let the tests inspect and
 * fire alarms and read posted notifications.
 */
package com.qualadex.android;

import static com.qualadex.android.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StudyGoalHelperTest {

    /**
     * JUnit builds a new instance for each test, so these services come from that test's
     * application.
     */
    private final AlarmManager alarms = app().getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app().getSystemService(NotificationManager.class);

    @After
    public void tearDown() {
        // stop() clears the running server, so the next start() gets a new one with empty lists
        // instead of the last test's.
        StandInServer.stop();
    }

    /**
     * True when exactly one row of STATES is marked uploaded = 1.
     */
    private boolean uploaded() {
        try (Cursor cursor = app().getContentResolver().query(AssetHelper.STATES, null, "uploaded = 1", null, null)) {
            return cursor.getCount() == 1;
        }
    }

    @Test
    public void settingAGoalSavesUploadsAndCompletesTheChecklist() throws Exception {
        StandInServer server = server();
        signIn(7);
        assertEquals(0, StudyGoalHelper.getUserStudyGoal(app()));
        StudyGoalHelper.setUserStudyGoal(app(), 25, true);
        assertEquals(25, StudyGoalHelper.getUserStudyGoal(app()));
        // The upload finishes asynchronously, so this polls up to 100 times at 50 ms each, about 5
        // seconds, before the assertion below.
        for (int i = 0; i < 100 && !uploaded(); i++) {
            Thread.sleep(50);
        }
        assertTrue(uploaded());
        // The server received the state as JSON, with user 7 and the goal as the string "25".
        assertTrue(server.getUserProfileStates().contains("[{\"user_id\":7,\"key\":\"study_goal\",\"value\":\"25\"}]"));
        // The checklist entry is stored under a key that ends in the user id.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getStringSet("key_checklist_completed_user_7", null).contains("Set Study Goal"));

        // Goals are per user: user 8 reads 0, while user 7 keeps the 25 it set.
        signIn(8);
        assertEquals(0, StudyGoalHelper.getUserStudyGoal(app()));
        signIn(7);
        // Without the study_goal key in the profile configuration, the getter returns 0 even
        // though user 7 saved 25.
        editAsset("user_profile_configuration", 1, "study_goal", "other");
        assertEquals(0, StudyGoalHelper.getUserStudyGoal(app()));
    }

    @Test
    public void reachingTheGoalShowsTheBoomDialog() {
        StudyGoalHelper.setUserStudyGoal(app(), 10, false);
        // A count of 11 against a goal of 10 brings no dialog, while the count of 10 below does.
        answered(0, 11);
        MainActivity activity = launch(null).get();
        StudyGoalHelper.checkStudyGoalCompletedForToday(activity);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        answered(0, 10);
        StudyGoalHelper.checkStudyGoalCompletedForToday(activity);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tracked("Completed Goal", "daily_goal=10"));
        assertEquals("Keep going!", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The neutral button takes the user to the progress screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("progress", shownScreen(activity));
    }

    @Test
    public void remindersAreScheduledDailyWhileAGoalIsSetAndEnabled() {
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        // Before anything is set, the reminder hour is 17 and no alarm is scheduled.
        assertEquals(17, StudyGoalHelper.getNotificationTime(app()).get(Calendar.HOUR_OF_DAY));
        assertNull(shadowAlarms.peekNextScheduledAlarm());

        StudyGoalHelper.setUserStudyGoal(app(), 10, false);
        StudyGoalHelper.setNotificationTime(app(), 8, 30);
        StudyGoalHelper.setNotificationEnabled(app(), true);
        // A goal, a time of 08:30 and enabling together give a repeating alarm every INTERVAL_DAY.
        // Its first trigger is the next 08:30, between now and 24 h from now.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(StudyGoalHelper.STUDY_GOAL_ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);

        // Disabling cancels the alarm instead of leaving it scheduled.
        StudyGoalHelper.setNotificationEnabled(app(), false);
        assertNull(shadowAlarms.peekNextScheduledAlarm());
    }

    /**
     * Schedules the alarm, clears earlier notifications so that an old one cannot count, fires the
     * alarm directly, and returns the notification posted under id 150, or null when none was
     * posted.
     */
    private Notification remind() {
        StudyGoalHelper.schedulePushNotification(app());
        notifications.cancelAll();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        return shadowOf(notifications).getNotification(150);
    }

    @Test
    public void theAlarmRemindsUntilTheGoalIsReached() {
        StudyGoalHelper.setUserStudyGoal(app(), 10, false);
        // 19 answers exceed the goal of 10, yet a reminder is still posted, so the goal alone does
        // not decide here.
        answered(0, 19);
        Notification notification = remind();
        assertEquals("Time to study", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Manage notifications", notification.actions[0].title.toString());
        Intent manage = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The notification's action opens the study goal screen.
        assertEquals("internal_study_goal", shownScreen(launch(manage).get()));

        // With rate limiting on, running out of credits (20 a day) reaches the goal.
        answered(0, 20);
        assertNull(remind());

        // With the upgrade bought, the goal is the count.
        putAsset("purchase_order", "{\"id\":2,\"name\":\"Premium\",\"purchase_receipt\":{\"purchased_at\":1}}");
        // After the purchase, the count of 20 from above reaches the goal of 10, so there is no
        // reminder. Dropping the count to 9 brings the reminder back.
        assertNull(remind());
        answered(0, 9);
        assertNotNull(remind());
    }

    @Test
    public void thePromptOpensTheNotificationSettings() {
        // Both settings actions get a handler, so whichever one the prompt picks can resolve.
        addHandler(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS), "com.android.settings");
        addHandler(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS), "com.android.settings");
        MainActivity activity = launch(null).get();
        StudyGoalHelper.promptUserToEnableNotifications(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // With notifications enabled, the prompt opens the settings of the study goal channel.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("hlt_notification_channel_study_goal", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // With the app's notifications turned off, the prompt opens the app-level notification
        // settings instead.
        shadowOf(notifications).setNotificationsEnabled(false);
        StudyGoalHelper.promptUserToEnableNotifications(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
