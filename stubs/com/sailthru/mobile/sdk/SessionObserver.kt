// Stand-in for the session SDK's session observer (outside code, not available here): it becomes
// the SessionTracker's listener, turns each span from an activity started to the app backgrounded
// into a session event sent through trackEvent, and asks for in-app messages when the app comes to
// the foreground.
package com.sailthru.mobile.sdk

import android.app.Activity
import app.session.SdkCore
import app.session.SessionTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SessionObserver private constructor(private val tracker: SessionTracker) : SessionTracker.ActivityCallback {

  private var foregroundSince: Long? = null

  override fun onActivityStarted(activity: Activity) {
    if (foregroundSince == null) {
      foregroundSince = System.currentTimeMillis()
      tracker.fetchInAppMessage(activity)
    }
  }

  override fun onAppBackgrounded() {
    val start = foregroundSince ?: return
    foregroundSince = null
    SdkCore.instance = SdkCore.instance ?: SdkCore()
    CoroutineScope(SdkCore.instance!!.dispatcher).launch {
      tracker.trackEvent(j(start, System.currentTimeMillis(), null))
    }
  }

  object a {
    fun a(tracker: SessionTracker) {
      tracker.listener = SessionObserver(tracker)
    }
  }
}
