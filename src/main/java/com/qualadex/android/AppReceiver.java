/*
 * Routes the app's broadcasts by action: a completed share goes to ShareHelper, and the study-goal
 * alarm shows the study-goal notification. Any other action, or a missing one, does nothing.
 */
package com.qualadex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ShareHelper.ACTION_SHARE.equals(intent.getAction())) {
            ShareHelper.onShareCompleted(context, intent);
        } else if (StudyGoalHelper.STUDY_GOAL_ALARM_ACTION.equals(intent.getAction())) {
            StudyGoalHelper.showPushNotification(context);
        }
    }
}
