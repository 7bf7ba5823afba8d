/*
 * Keeps events as CSV strings in one string set, under a single key in the private preferences
 * file CorePushPrefs. Writes add each event's CSV to that set, so two events with identical CSV
 * become one entry. A read parses every entry and then deletes the key, so each read empties the
 * store. The suspending operations run on the shared SdkCore dispatcher, and SdkCore is created
 * first if none exists yet.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import com.sailthru.mobile.sdk.j
import java.text.ParseException
import kotlinx.coroutines.withContext

class PrefsEventStore: EventStore {
  override suspend fun getEvents(): List<Event> {
    SdkCore.instance = SdkCore.instance ?: SdkCore()
    with(SdkCore.instance!!) {
      return withContext(dispatcher) {
        val stringEvents = getStoredEventsSet()
        val events = ArrayList<Event>()
        for (stringEvent in stringEvents) {
          try {
            // Entries are chosen by their prefix. One that starts with neither prefix, or fails to
            // parse, is dropped and is still deleted below.
            if (stringEvent.startsWith("session")) {
              events.add(j.a(stringEvent))
            } else if (stringEvent.startsWith("custom")) {
              events.add(com.sailthru.mobile.sdk.c_2.e.a(stringEvent))
            }
          } catch (e: ParseException) {
            Log::class.java
          }
        }
        val sharedPreferences = getPreferences()
        sharedPreferences?.edit()?.remove(STORED_CSV_EVENTS_SET)?.apply()
        events
      }
    }
  }

  fun getStoredEventsSet(): MutableSet<String> {
    // The entries are copied into a new set because the set returned by SharedPreferences must not
    // be changed in place. An absent key yields an empty set.
    val events: MutableSet<String> = HashSet()
    (getPreferences()?.getStringSet(STORED_CSV_EVENTS_SET, null))?.let {
      events.addAll(it)
    }
    return events
  }

  override suspend fun addEvents(events: List<Event>) {
    SdkCore.instance = SdkCore.instance ?: SdkCore()
    with(SdkCore.instance!!) {
      withContext(dispatcher) {
        val stringEvents = getStoredEventsSet()
        for (event in events) {
          // Events are merged into the existing entries instead of replacing them. If there is no
          // context, the preferences are null and the write is silently skipped.
          stringEvents.add(event.toCsv())
        }
        val sharedPreferences = getPreferences()
        sharedPreferences?.edit()?.putStringSet(STORED_CSV_EVENTS_SET, stringEvents)?.apply()
      }
    }
  }

  override suspend fun addEvent(event: Event) {
    SdkCore.instance = SdkCore.instance ?: SdkCore()
    with(SdkCore.instance!!) {
      withContext(dispatcher) {
        addEvents(listOf(event))
      }
    }
  }

  fun getPreferences(): SharedPreferences? {
    SdkCore.instance = SdkCore.instance ?: SdkCore()
    with(SdkCore.instance!!) {
      return context?.getSharedPreferences("CorePushPrefs", Context.MODE_PRIVATE)
    }
  }

  companion object {
    private const val STORED_CSV_EVENTS_SET = "com.sailthru.mobile.sdk.CSV_EVENTS_SET"
  }
}
