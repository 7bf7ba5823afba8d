/*
 * Describes each device-API call as an HTTP method, a path, an optional body and a parser for the
 * answer's text, all of which ApiClient.send reads. Being sealed, every request is one of the
 * three nested classes here.
 */
package app.session

/**
 * A call to the device API at AppConfig.baseUrl; parse turns the answer's body into the result.
 */
sealed class Request<T>(val method: String, val path: String) {
  /**
   * Null means no body: send then opens no output stream, as for the GET.
   */
  open suspend fun body(): String? = null
  abstract fun parse(body: String): T

  /** Registers this device; the server answers with the id that it gives it. */
  class RegisterDevice : Request<DeviceRegistration>("POST", "/devices") {
    /**
     * trim drops surrounding whitespace, so an answer of "abc\n" gives the id "abc".
     */
    override fun parse(body: String) = DeviceRegistration(body.trim())
  }

  /** Sends every stored event, one CSV line each; reading the store empties it. */
  class SendEvents(private val eventStore: EventStore) : Request<Unit>("POST", "/events") {
    /**
     * Lines are joined with "\n" and no trailing newline; an empty store gives an empty but
     * non-null body, which is still written.
     */
    override suspend fun body() = eventStore.getEvents().joinToString("\n") { it.toCsv() }
    override fun parse(body: String) = Unit
  }

  /** The next in-app message, or null when there is none. */
  class GetInAppMessage : Request<String?>("GET", "/in_app_messages") {
    /**
     * Only an empty body gives null; a body of only spaces still counts as a message.
     */
    override fun parse(body: String) = body.ifEmpty { null }
  }
}
