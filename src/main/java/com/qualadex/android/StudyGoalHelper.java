package com.qualadex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.sync.SyncUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.time.DateFormatUtils;

public class StudyGoalHelper {

    public static final int DEFAULT_GOAL = 10;
    public static final String USER_PROFILE_CONFIG_STUDY_GOAL = "study_goal";
    public static final String STUDY_GOAL_ALARM_ACTION = "com.qualadex.emt.study_goal_alarm";
    /**
     * Per-user keys; for active user 42 this becomes "key_study_goal_notification_time_user_42".
     */
    private static final String KEY_STUDY_GOAL_NOTIFICATION_TIME_USER_X = "key_study_goal_notification_time_user_%1$d";
    /**
     * Despite the key name, the stored value is the enabled state (true means on), and it defaults
     * to true.
     */
    private static final String KEY_STUDY_GOAL_NOTIFICATION_DISABLED_USER_X = "key_study_goal_notification_disabled_user_%1$d";
    private static final int DEFAULT_NOTIFICATION_HOUR = 17; // 5PM
    private static final int NOTIFICATION_ID = 150;

    public static void checkStudyGoalCompletedForToday(@NonNull Context context) {

        // Check if user has completed goal for today.
        final int userGoal = getUserStudyGoal(context);
        final QuestionsAnsweredCountState questionsAnsweredState = AssetHelper.loadQuestionsAnsweredCountForDate(context.getContentResolver(), Calendar.getInstance(), null);
        // Exact equality means the dialog shows only while today's count equals the goal, not
        // after the goal is exceeded. A goal of 0 matches a count of 0.
        if (questionsAnsweredState != null && questionsAnsweredState.getCount() == userGoal) {

            // Show alert.
            CustomDialogFragment dialog = new CustomDialogFragment.Builder(context)
                    .setIcon(R.drawable.ic_boom)
                    .setIconSize(R.dimen.dialog_icon_size_large)
                    .setTitle(R.string.boom)
                    .setTitleSize(R.dimen.dialog_title_size_large)
                    .setSubTitle(R.string.daily_goal_achieved)
                    .setPositiveButton(R.string.keep_going_exclaimation, (keepGoingDialog, which) -> {
                        // OK pressed.
                        keepGoingDialog.dismiss();
                    })
                    .setNeutralButton(R.string.view_performance, (viewPerformanceDialog, which) -> {
                        final Activity activity = Utils.getActivity(context);
                        if (activity != null) {
                            NavigationItemAsset navigationItem = new NavigationItemAsset();
                            navigationItem.setNavigationDestination("progress");
                            FragmentFactory.setFragment(activity, navigationItem);
                        }
                    })
                    .setCancelable(true)
                    .create();
            dialog.show();

            // Track current study goal completed.
            HashMap<String, String> analyticsProperties = new HashMap<>();
            analyticsProperties.put(context.getString(R.string.property_daily_goal), String.valueOf(userGoal));
            Analytics.getInstance().trackEvent(R.string.event_completed_goal, analyticsProperties);
        }
    }

    private static NotificationCompat.Action getManageNotificationsAction(@NonNull Context context) {
        // Create new study goal navigation item for deeplink to open in the app
        NavigationItemAsset navItem = new NavigationItemAsset();
        navItem.setNavigationDestination("internal_study_goal");
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.qualadex.emt");
        // Setting the data makes this intent differ from the one of getNotificationPendingIntent,
        // so both PendingIntents can coexist despite sharing request code 0.
        intent.setData(Utils.createDeeplinkUri(navItem));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT invalidates the previous PendingIntent, so actions on older
        // notifications stop working once a new one is built.
        PendingIntent deepLinkIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Action.Builder(0,
                context.getString(R.string.manage_notifications), deepLinkIntent)
                .build();
    }

    private static PendingIntent getNotificationPendingIntent(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.qualadex.emt");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getNotificationAlarmPendingIntent(@NonNull Context context, boolean createIfNecessary) {
        // Build alarm pending intent for receiver to open from the future.
        Intent alarmIntent = new Intent(context, AppReceiver.class);
        alarmIntent.setAction(STUDY_GOAL_ALARM_ACTION);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        if (createIfNecessary) {
            flags |= PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            // Only look up an existing pending intent.
            flags |= PendingIntent.FLAG_NO_CREATE;
        }
        // Scheduling and cancelling must build the same action, component and request code.
        // Otherwise the FLAG_NO_CREATE lookup would not find the scheduled alarm.
        return PendingIntent.getBroadcast(context, NOTIFICATION_ID, alarmIntent, flags);
    }

    public static Calendar getNotificationTime(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = String.format(Locale.US, KEY_STUDY_GOAL_NOTIFICATION_TIME_USER_X, UserHelper.getActiveUser(context));
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute of this value matter; schedulePushNotification replaces the
        // date with today's.
        calendar.setTimeInMillis(prefs.getLong(key, 0));

        // With nothing stored, the epoch time supplies the other fields and only the hour is
        // overridden.
        if (!prefs.contains(key)) {
            // Default notification is at 5PM.
            calendar.set(Calendar.HOUR_OF_DAY, DEFAULT_NOTIFICATION_HOUR);
        }

        return calendar;
    }

    // Gets the full user profile config asset object for the study goal
    public static UserProfileConfigurationAsset getStudyGoalConfig(@NonNull Context context) {
        return AssetHelper.loadUserProfileConfigurationAsset(context,
                USER_PROFILE_CONFIG_STUDY_GOAL);
    }

    public static int getUserStudyGoal(@NonNull Context context) {
        // Load value from user profile states table.
        if (getStudyGoalConfig(context) != null) {
            UserProfileStateEntry studyGoalState = AssetHelper.loadUserProfileStateEntry(context, USER_PROFILE_CONFIG_STUDY_GOAL);
            if (studyGoalState != null) {
                return studyGoalState.getValueAsInt();
            }
        }

        // 0 is returned when there is no study goal config or no saved state.
        // schedulePushNotification treats 0 as no goal and cancels the alarm.
        return 0;
    }

    public static boolean isNotificationChannelEnabled(@NonNull Context context) {
        boolean enabled = true;
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        // Check that overall notifications are enabled for the app
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            return false;
        }

        // Check that study goal notifications are enabled for the study goal channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel studyGoalChannel = notificationManagerCompat.getNotificationChannel("hlt_notification_channel_study_goal");
            // On Android 8.0 and later, a missing channel counts as disabled, just like a channel
            // with importance NONE.
            enabled = studyGoalChannel != null && studyGoalChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return enabled;
    }

    public static boolean isNotificationEnabled(@NonNull Context context) {
        final String key = String.format(Locale.US, KEY_STUDY_GOAL_NOTIFICATION_DISABLED_USER_X, UserHelper.getActiveUser(context));
        // Both the per-user preference and the system settings must allow notifications.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true) && isNotificationChannelEnabled(context);
    }

    public static void promptUserToEnableNotifications(@NonNull Context context) {
        /**
         * The notification state for your app can get outta sync with the system state via the
         * OS Settings, including these cases:
         * User disables your notifications via the OS
         * User disables your notification channel via the OS
         * User enables your notifications and/or notification channels via the OS
         * So, you'll need to periodically check the notification state in your app using
         * NotificationManagerCompat.areNotificationsEnabled(). This is particularly critical for
         * currently visible activities/fragments, where the user may disable via the OS and then
         * come back to your app wondering why they're still getting notifications.
         *
         * Leverage these helper Settings Intents to direct users to configure your app’s notifications.
         */
        Intent settingsIntent = new Intent();

        // For Android 8.0 apps, check if the user disabled notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

            // Check if the user disabled notifications for the app
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                // The app is enabled but the channel may be off, so the prompt opens that
                // channel's settings directly.
                settingsIntent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "hlt_notification_channel_study_goal");
            }

            // For Android 8.0 apps
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

            // For versions before Android 8.0
        } else {
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.enable_notifications)
                .setMessage(R.string.notifications_need_to_be_enabled)
                .setPositiveButton(R.string.open_settings, (dialog, which) -> {
                    // Guards against devices with no settings screen for this action, where
                    // startActivity would throw.
                    if (settingsIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(settingsIntent);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Schedules or cancels the daily alarm for the study goal notification.
     * @see Calendar
     */
    public static void schedulePushNotification(@NonNull Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        int studyGoal = getUserStudyGoal(context);
        // The alarm is set only when there is a positive goal and notifications are enabled. Any
        // other state cancels it.
        if (studyGoal > 0 && isNotificationEnabled(context)) {

            // Get notification time.
            Calendar now = Calendar.getInstance();
            Calendar calendar = getNotificationTime(context);
            // Keeps the stored hour and minute and moves the date to today. For example, stored
            // 17:00 with now at 18:30 becomes tomorrow at 17:00.
            calendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            if (calendar.before(now)) {
                // We really wanted a day in the future.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Schedule study goal notification alarm.
            Debug.v("Schedule study goal notification at %s", DateFormatUtils.format(calendar, "yyyy-MM-dd::hh:mm:ss a"));
            PendingIntent pendingIntent = getNotificationAlarmPendingIntent(context, true);
            // Since API 19, repeating alarms are inexact, so delivery can drift from the chosen
            // minute.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            // Cancel study goal notification alarm (if previously scheduled).
            PendingIntent pendingIntent = getNotificationAlarmPendingIntent(context, false);
            if (pendingIntent != null) {
                Debug.v("Cancelling study goal notification alarm");
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Stores whether the study goal notification is enabled and reschedules its alarm.
     */
    @SuppressLint("ApplySharedPref")
    public static void setNotificationEnabled(@NonNull Context context, boolean enabled) {

        boolean enabledChannel = isNotificationChannelEnabled(context);
        Debug.v("Study goal notification enabled: %b; notification channel enabled: %b", enabled, enabledChannel);

        final String key = String.format(Locale.US, KEY_STUDY_GOAL_NOTIFICATION_DISABLED_USER_X, UserHelper.getActiveUser(context));

        // Use commit() instead of apply() to ensure pref is updated before we schedule the notification push
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(key, enabled)
                .commit();
        schedulePushNotification(context);
    }

    /**
     * Stores the time of day for the study goal notification.
     * @see Calendar
     */
    @SuppressLint("ApplySharedPref")
    public static void setNotificationTime(@NonNull Context context, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Starting from epoch zero keeps seconds and milliseconds at zero; only the hour and
        // minute are used later.
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        final String key = String.format(Locale.US, KEY_STUDY_GOAL_NOTIFICATION_TIME_USER_X, UserHelper.getActiveUser(context));

        // This does not reschedule the alarm; it keeps its old time until schedulePushNotification
        // runs.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(key, calendar.getTimeInMillis())
                .commit();
    }

    public static void setUserStudyGoal(@NonNull Context context, int value, boolean checkChecklist) {

        // Save value to user profile states table.
        UserProfileStateEntry studyGoalState = new UserProfileStateEntry();
        studyGoalState.setKey(USER_PROFILE_CONFIG_STUDY_GOAL);
        studyGoalState.setValue(String.valueOf(value));
        // Saved locally before the upload is requested.
        AssetHelper.saveState(context, studyGoalState);

        // Push updates to server via sync adapter.
        SyncUtils.uploadUserProfileStates(context);

        if (checkChecklist) {
            // Complete onboarding study goal item.
            ChecklistHelper.completedChecklistAction(context, "Set Study Goal");
        }
    }

    public static void showPushNotification(@NonNull Context context) {

        // Check if user has completed goal for today.
        boolean goalReached;
        // With rate limiting active and an upgrade available, running out of credits counts as
        // reaching the goal.
        if (RateLimitHelper.getInstance(context).isRateLimitEnabled() &&
                UserHelper.getUpgradeStatus(context).status != UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE) {
            // Use rate limit state to calculate reached goal.
            goalReached = !RateLimitHelper.getInstance(context).hasRemainingCredits();
        } else {
            // Use questions answered for today to calculate reached goal.
            final QuestionsAnsweredCountState questionsAnsweredState = AssetHelper.loadQuestionsAnsweredCountForDate(context.getContentResolver(), Calendar.getInstance(), null);
            // Unlike the equality check in checkStudyGoalCompletedForToday, any count at or above
            // the goal counts as reached here.
            goalReached = questionsAnsweredState != null && questionsAnsweredState.getCount() >= getUserStudyGoal(context);
        }

        Debug.v("Study goal reached: %b", goalReached);

        // Check if user has reached goal.
        if (!goalReached) {
            // User hasn't met goal yet, so show notification.
            Debug.v("Show study goal notification");

            String title = context.getString(R.string.study_goal_notification_title);
            String contentText = context.getString(R.string.study_goal_notification_body);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "hlt_notification_channel_study_goal")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(getNotificationPendingIntent(context))
                    .addAction(getManageNotificationsAction(context));

            // The fixed id means each new study goal notification replaces the previous one rather
            // than stacking.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        }
    }
}
