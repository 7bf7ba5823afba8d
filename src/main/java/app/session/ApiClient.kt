/*
 * Sends one device-API request over HttpURLConnection and hands the outcome to a success handler
 * or an error handler. enqueue launches execute in a new coroutine on the shared SdkCore's
 * dispatcher. execute calls send, which builds the URL from AppConfig.baseUrl and the request's
 * path, writes any body, checks the status and lets the request parse the answer text.
 */
package app.session

import com.sailthru.mobile.sdk.HttpError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs requests against the device API; an answer that is not 2xx, or no answer, is an HttpError.
 */
class ApiClient {

  interface ErrorHandler {
    suspend fun handleError(e: HttpError)
  }

  interface SuccessHandler<T> {
    suspend fun handleSuccess(r: T)
  }

  /** Runs the request in the background, on SdkCore's dispatcher. */
  fun <T> enqueue(name: String, request: Request<T>, onSuccess: SuccessHandler<T>, onError: ErrorHandler): Job {
    // Makes a default core, on Dispatchers.IO and with no context, when start has not run yet;
    // start sets instance before it enqueues, so it reuses its own core.
    SdkCore.instance = SdkCore.instance ?: SdkCore()
    return CoroutineScope(SdkCore.instance!!.dispatcher + CoroutineName(name)).launch {
      execute(request, onSuccess, onError)
    }
  }

  suspend fun <T> execute(request: Request<T>, onSuccess: SuccessHandler<T>, onError: ErrorHandler) {
    val result = try {
      send(request)
    } catch (e: HttpError) {
      // The return keeps onSuccess from running after an error; an exception thrown by either
      // handler is outside the try and reaches the caller.
      onError.handleError(e)
      return
    }
    onSuccess.handleSuccess(result)
  }

  private suspend fun <T> send(request: Request<T>): T {
    // body() runs before the try, so an exception from it reaches the caller as it is and is not
    // turned into an HttpError.
    val body = request.body()
    try {
      val connection = URL(AppConfig.baseUrl + request.path).openConnection() as HttpURLConnection
      connection.requestMethod = request.method
      if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
      }
      val code = connection.responseCode
      // Any status from 200 to 299 passes: 204 gives 204 / 100 = 2, while 404 gives 4 and throws
      // HttpError(404, "HTTP 404 " plus the status text).
      if (code / 100 != 2) {
        throw HttpError(code, "HTTP $code ${connection.responseMessage}")
      }
      return request.parse(connection.inputStream.bufferedReader().use { it.readText() })
    } catch (e: IOException) {
      // Code 0 marks a failure with no status, such as a connection that could not be opened or a
      // body that could not be read.
      throw HttpError(0, e.toString())
    }
  }
}
