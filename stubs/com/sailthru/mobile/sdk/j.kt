// Stand-in for the session SDK's session event (outside code, not available here): a span in the
// foreground, kept as the CSV line "session,<start ms>,<end ms>,<device id>".
package com.sailthru.mobile.sdk

import app.session.Event
import java.text.ParseException

class j(val start: Long, val end: Long, var f: String?) : Event() {

  override fun toCsv() = "session,$start,$end,${f ?: ""}"

  companion object {
    @JvmStatic
    fun a(csv: String): j {
      val parts = csv.split(",", limit = 4)
      val start = parts.getOrNull(1)?.toLongOrNull()
      val end = parts.getOrNull(2)?.toLongOrNull()
      if (parts[0] != "session" || start == null || end == null || parts.size != 4) {
        throw ParseException("Not a session event: $csv", 0)
      }
      return j(start, end, parts[3].ifEmpty { null })
    }
  }
}
