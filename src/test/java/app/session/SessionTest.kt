/*
 * Robolectric tests for SdkCore, SessionTracker and PrefsEventStore against StandInServer. The
 * server is started at the app's api_base_url for each test instance, stopped after each test, and
 * records posted event lines, queued in-app messages and registered devices. Most tests first move
 * SdkCore's work onto the runTest scheduler, so batching delays run on virtual time and
 * advanceUntilIdle drains them.
 */
package app.session

import android.os.Looper
import com.qualadex.android.MainActivity
import com.qualadex.android.R
import com.sailthru.mobile.sdk.c_2.e
import com.sailthru.mobile.sdk.j
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class SessionTest {

  private val app = RuntimeEnvironment.getApplication()
  private val server = StandInServer.start(app.getString(R.string.api_base_url))

  @After
  fun stopServer() = StandInServer.stop()

  /** SdkCore's work runs on the test's virtual time. */
  private fun TestScope.virtualTime() {
    // This must run before anything is launched on SdkCore. Clearing the server's lists leaves
    // each test with only its own requests.
    SdkCore.instance!!.dispatcher = StandardTestDispatcher(testScheduler)
    server.events.clear()
    server.inAppMessages.clear()
  }

  @Test
  fun aSpanInTheForegroundIsSentAsOneSessionEvent() = runTest {
    virtualTime()
    server.inAppMessages.add("Welcome back")
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    advanceUntilIdle()
    // The message arrives as a toast posted to the main looper, so the looper is idled before the
    // toast is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("Welcome back", ShadowToast.getTextOfLatestToast())

    // Pausing ends the foreground span, and the test expects exactly one event line for it,
    // starting with session.
    controller.pause()
    advanceUntilIdle()
    assertEquals(1, server.events.size)
    assertTrue(server.events[0].startsWith("session,"))
  }

  @Test
  fun eventsOfTenSecondsGoInOneBatchAndEmptyTheStore() = runTest {
    virtualTime()
    val tracker = SessionTracker()
    tracker.deviceId.set("device-1")
    launch { tracker.trackEvent(j(1, 2, null)) }
    advanceTimeBy(5_000)
    launch { tracker.trackEvent(e("opened", 3)) }
    launch { tracker.trackEvent(j(4, 5, "other-device")) }
    advanceTimeBy(4_000)
    // At 9 s after the first event nothing may have been sent yet; runCurrent runs only the work
    // that is due now.
    runCurrent()
    assertTrue(server.events.isEmpty())
    advanceUntilIdle()
    // The tracker's own device id, device-1, appears for the event given null, while other-device
    // is kept; comparing sets ignores the order.
    assertEquals(setOf("session,1,2,device-1", "custom,3,opened", "session,4,5,other-device"), server.events.toSet())
    assertEquals(3, server.events.size)
    // getEvents drains the store, so an empty result shows that the sent events were removed.
    assertTrue(PrefsEventStore().getEvents().isEmpty())

    val cancelled = launch { tracker.trackEvent(e("cancelled", 6)) }
    advanceTimeBy(5_000)
    // Cancelling the caller after its event was tracked must not lose the event: it goes out with
    // the next batch, and drop(3) skips the first batch's lines.
    cancelled.cancel()
    launch { tracker.trackEvent(e("next", 7)) }
    advanceUntilIdle()
    assertEquals(listOf("custom,6,cancelled", "custom,7,next"), server.events.drop(3).sorted())
  }

  @Test
  fun theStoreKeepsEachLineOnceDrainsAndDropsWhatItCannotRead() = runTest {
    virtualTime()
    val bad = setOf("other,1", "session,x,2,d", "session,1,2", "custom,x,name", "custom,5")
    // Seeds the preferences set with unreadable lines, which getEvents must drop rather than fail
    // on.
    app.getSharedPreferences("CorePushPrefs", 0).edit().putStringSet("com.sailthru.mobile.sdk.CSV_EVENTS_SET", bad).commit()
    PrefsEventStore().addEvents(listOf(j(1, 2, "d"), j(1, 2, "d"), e("a,b", 5)))
    val events = PrefsEventStore().getEvents()
    // The duplicate line is kept only once, and a comma inside the last field survives the round
    // trip.
    assertEquals(listOf("custom,5,a,b", "session,1,2,d"), events.map { it.toCsv() }.sorted())
    assertTrue(PrefsEventStore().getEvents().isEmpty())

    // Without a context, an added event is lost, and it does not reappear once the context is
    // back.
    SdkCore.instance!!.context = null
    PrefsEventStore().addEvent(e("lost", 6))
    assertTrue(PrefsEventStore().getEvents().isEmpty())
    SdkCore.instance!!.context = app
    assertTrue(PrefsEventStore().getEvents().isEmpty())
  }

  @Test
  fun inAppMessagesAreFetchedOnlyWhenEnabledAndForAContext() = runTest {
    virtualTime()
    server.inAppMessages.add("Keep studying")
    val tracker = SessionTracker()
    // A null context must not fetch anything; with the setting off, the message stays queued on
    // the server.
    tracker.fetchInAppMessage(null)
    SdkSettings.inAppMessagesEnabled = false
    try {
      tracker.fetchInAppMessage(app)
      advanceUntilIdle()
      assertEquals(1, server.inAppMessages.size)
    } finally {
      SdkSettings.inAppMessagesEnabled = true
    }
    tracker.fetchInAppMessage(app)
    advanceUntilIdle()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("Keep studying", ShadowToast.getTextOfLatestToast())
    assertTrue(server.inAppMessages.isEmpty())
  }

  @Test
  fun registrationGivesTheTrackerTheServersDeviceId() = runBlocking {
    assertEquals(app.getString(R.string.api_base_url), AppConfig.baseUrl)
    val tracker = SessionTracker()
    SdkCore.start(app, tracker).join()
    assertTrue(server.devices.contains(tracker.deviceId.get()))
    assertTrue(ShadowLog.getLogs().any { it.msg.contains("Device Registered") && it.msg.endsWith(": ${tracker.deviceId.get()}") })

    // With the server down, registration must leave the device id null and log the refused
    // connection.
    StandInServer.stop()
    try {
      val unregistered = SessionTracker()
      SdkCore.start(app, unregistered).join()
      assertNull(unregistered.deviceId.get())
      assertTrue(ShadowLog.getLogs().any { it.msg.contains("Registration Error") && it.msg.contains("Connection refused") })
    } finally {
      // Restarted so that a server is running again when stopServer runs after the test.
      StandInServer.start(app.getString(R.string.api_base_url))
    }
  }
}
