/*
 * Suspending contract for storing events singly or in bulk and reading them back.
 */
package app.session

interface EventStore {
  suspend fun addEvents(events: List<Event>)
  suspend fun addEvent(event: Event)
  suspend fun getEvents(): List<Event>
}
