/*
 * Starts the app's services once per process, before any activity is created. Analytics comes
 * first, then the session SDK with its activity tracker, then the study-goal notification channel
 * and its scheduled push.
 */
package com.qualadex.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.qualadex.android.analytics.Analytics;

import app.session.SdkCore;
import app.session.SessionTracker;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.getInstance().init(this);

        // Session and event tracking: the SDK core registers the device, the tracker follows the activities.
        SessionTracker sessionTracker = new SessionTracker();
        SdkCore.Companion.start(this, sessionTracker);
        // Registered here, before any activity exists, so the tracker sees every activity's
        // lifecycle.
        registerActivityLifecycleCallbacks(sessionTracker);

        // The channel is created before the push is scheduled; creating a channel that already
        // exists keeps it and only updates its name.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "hlt_notification_channel_study_goal", getString(R.string.study_goal_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        StudyGoalHelper.schedulePushNotification(this);
    }
}
