/*
 * Writes each event to logcat under the tag "Analytics", as the event's string resource text
 * followed by its properties map. The single shared instance needs init first, because trackEvent
 * reads mContext to resolve the resource.
 */
package com.qualadex.android.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/** Records events by their name, with their properties; no outside analytics service is used. */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private Context mContext;

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context, so holding the singleton never retains an Activity.
        mContext = context.getApplicationContext();
    }

    public void trackEvent(int eventRes) {
        trackEvent(eventRes, new HashMap<>());
    }

    public void trackEvent(int eventRes, HashMap<String, String> properties) {
        Log.i("Analytics", mContext.getString(eventRes) + " " + properties);
    }
}
