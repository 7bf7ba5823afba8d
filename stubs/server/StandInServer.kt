// Stand-in for the servers this app talks to, which are not available here: the session SDK's
// device API (device registration, events, in-app messages) and the app's own API (user profile
// states). One small HTTP server on 127.0.0.1, at the port of the setting api_base_url; it keeps
// what it is sent and answers from that.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer private constructor(port: Int) {

  /** Ids given to registered devices. */
  val devices = CopyOnWriteArrayList<String>()
  /** Event CSV lines received. */
  val events = CopyOnWriteArrayList<String>()
  /** Messages posted to /in_app_messages, each answered once to a GET. */
  val inAppMessages = ConcurrentLinkedQueue<String>()
  /** JSON bodies received at /user_profile_states. */
  val userProfileStates = CopyOnWriteArrayList<String>()

  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

  init {
    http.createContext("/devices") { exchange ->
      val id = UUID.randomUUID().toString()
      devices.add(id)
      reply(exchange, 201, id)
    }
    http.createContext("/events") { exchange ->
      events.addAll(read(exchange).lines().filter { it.isNotBlank() })
      reply(exchange, 200, "")
    }
    http.createContext("/in_app_messages") { exchange ->
      if (exchange.requestMethod == "POST") {
        inAppMessages.add(read(exchange))
        reply(exchange, 201, "")
      } else {
        val message = inAppMessages.poll()
        reply(exchange, if (message == null) 204 else 200, message ?: "")
      }
    }
    http.createContext("/user_profile_states") { exchange ->
      userProfileStates.add(read(exchange))
      reply(exchange, 200, "")
    }
    http.start()
  }

  private fun read(exchange: HttpExchange) = exchange.requestBody.bufferedReader().use { it.readText() }

  private fun reply(exchange: HttpExchange, code: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    exchange.close()
  }

  companion object {
    private var running: StandInServer? = null

    /** Starts the server, once, on the port of baseUrl (the setting api_base_url). */
    @JvmStatic
    @Synchronized
    fun start(baseUrl: String): StandInServer = running ?: StandInServer(URI(baseUrl).port).also { running = it }

    @JvmStatic
    @Synchronized
    fun stop() {
      running?.http?.stop(0)
      running = null
    }
  }
}
