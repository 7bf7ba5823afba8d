/*
 * Follows which activity is in front through the application's lifecycle callbacks, and reports
 * starts and backgrounding to an optional listener. It also queues events into an EventStore and
 * sends them in delayed batches. The refreshing flag lets only one send wait at a time. It asks
 * the API for in-app messages when those are enabled. Shared values are kept in atomic references,
 * and SdkCore is created on first use where it is needed.
 */
package app.session

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.sailthru.mobile.sdk.HttpError
import com.sailthru.mobile.sdk.SessionObserver
import com.sailthru.mobile.sdk.j
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

class SessionTracker : Application.ActivityLifecycleCallbacks {

  val sessionId: AtomicReference<String> = AtomicReference()
  val cachedKey: AtomicReference<String> = AtomicReference()
  val deviceId: AtomicReference<String> = AtomicReference()
  var lastActiveTime: AtomicReference<Date> = AtomicReference()
  var eventStore: EventStore = PrefsEventStore()

  val refreshing = AtomicBoolean(false)

  interface ActivityCallback {
    fun onActivityStarted(activity: Activity)
    fun onAppBackgrounded()
  }

  /**
   * Held weakly so that a finished activity can still be garbage collected. Null means that no
   * activity is tracked now.
   */
  var currentActivityRef: WeakReference<Activity>? = null
  var listener: ActivityCallback? = null

  init {
    SessionObserver.a.a(this)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    // Do nothing
  }

  override fun onActivityStarted(activity: Activity) {
    if (currentActivityRef == null || activity != currentActivityRef?.get()) {
      currentActivityRef = WeakReference(activity)
    }
    listener?.onActivityStarted(activity)
  }

  override fun onActivityResumed(activity: Activity) {
    // Only a different activity replaces the tracked one, so resuming the tracked activity again
    // changes nothing.
    if (currentActivityRef != null && activity == currentActivityRef?.get()) {
      return
    }
    currentActivityRef = WeakReference(activity)
  }

  override fun onActivityPaused(activity: Activity) {
    // Pausing the tracked activity counts as backgrounding even when another activity of the app
    // follows. The next activity is resumed only after this pause and then becomes the tracked
    // one.
    if (currentActivityRef?.get() == activity) {
      listener?.onAppBackgrounded()
      currentActivityRef = null
    }
  }

  override fun onActivityStopped(activity: Activity) {
    // Do nothing
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    // Do nothing
  }

  override fun onActivityDestroyed(activity: Activity) {
    // Do nothing
  }

  suspend fun trackEvent(event: Event) {
    if (event is j) {
      // Only a null f is filled from deviceId, and an existing value is kept.
      event.f = event.f ?: deviceId.get()
    }
    eventStore.addEvent(event)
    // refreshing stays true from here until the send ends, even by an error or a cancel, so calls
    // in that window only store their event.
    if (!refreshing.compareAndSet(false, true)) return
    try {
      // Batch events for ten seconds before sending them
      delay(1000 * 10)
      SdkCore.instance = SdkCore.instance ?: SdkCore()
      with(SdkCore.instance!!) {
        // The request is built after the wait and reads from the store, not from this call's event
        // alone.
        val events = Request.SendEvents(eventStore)
        execute(events)
      }
    } finally {
      refreshing.set(false)
    }
  }

  fun fetchInAppMessage(context: Context?) {
    if (context == null) {
      Log::class.java
    }
    else {
      if (SdkSettings.inAppMessagesEnabled) {
        SdkCore.instance = SdkCore.instance ?: SdkCore()
        with(SdkCore.instance!!) {
          val request = Request.GetInAppMessage()
          // Success is handled by an InAppMessageCallback bound to this context. Errors go to
          // HttpErrorNoOp, which takes no action.
          apiClient.enqueue("get_in_app_message", request, onSuccess = InAppMessageCallback(context), onError = HttpErrorNoOp)
        }
      }
    }
  }
  companion object {
    val TAG = SessionTracker::class.java.simpleName
  }

  object HttpErrorNoOp: ApiClient.ErrorHandler {
    override suspend fun handleError(e: HttpError) {
      Log::class.java
    }

  }
}
