/*
 * Subclasses supply toCsv; SendEvents joins their lines with newlines into one request body.
 */
package app.session

/**
 * A tracked event; the event store keeps it as one CSV line.
 */
abstract class Event {
  abstract fun toCsv(): String
}
