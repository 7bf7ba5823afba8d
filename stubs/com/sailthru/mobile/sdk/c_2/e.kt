// Stand-in for the session SDK's custom event (outside code, not available here): a named event at
// a time, kept as the CSV line "custom,<time ms>,<name>".
package com.sailthru.mobile.sdk.c_2

import app.session.Event
import java.text.ParseException

class e(val name: String, val time: Long) : Event() {

  override fun toCsv() = "custom,$time,$name"

  companion object {
    @JvmStatic
    fun a(csv: String): e {
      val parts = csv.split(",", limit = 3)
      val time = parts.getOrNull(1)?.toLongOrNull()
      if (parts[0] != "custom" || time == null || parts.size != 3) {
        throw ParseException("Not a custom event: $csv", 0)
      }
      return e(parts[2], time)
    }
  }
}
