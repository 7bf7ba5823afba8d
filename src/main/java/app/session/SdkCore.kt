/*
 * Holds the SDK's shared state in one instance: the application context, the dispatcher that
 * ApiClient.enqueue launches on, a logger over android.util.Log, and the ApiClient. start builds
 * that instance, publishes it through the companion's instance, and then enqueues the device
 * registration, whose id goes into the tracker.
 */
package app.session

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * The session SDK's core: the app's context, the dispatcher its work runs on, its logger and
 * API client.
 */
class SdkCore {
  /**
   * Null until start sets it; a core that enqueue creates on its own keeps it null.
   */
  var context: Context? = null
  /**
   * enqueue reads this on each call, so a replaced dispatcher affects only requests enqueued
   * afterwards.
   */
  var dispatcher: CoroutineDispatcher = Dispatchers.IO
  val logger = Logger
  val apiClient = ApiClient()

  /** Sends with no result to handle; errors are ignored. */
  suspend fun execute(request: Request<Unit>) = apiClient.execute(request, UnitResultNoOp, HttpErrorIgnorer)

  object Logger {
    fun d(tag: String, message: String) {
      android.util.Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
      android.util.Log.e(tag, message)
    }
  }

  companion object {
    var instance: SdkCore? = null

    /**
     * The app's start: a core with the app's context, and the device registered; the id that the
     * server gives becomes the tracker's deviceId.
     */
    fun start(context: Context, tracker: SessionTracker): Job {
      val core = SdkCore()
      // Only the application context is kept, so the core holds no Activity.
      core.context = context.applicationContext
      // Published before enqueue, which would otherwise create a second core.
      instance = core
      val onRegistered = object : ApiClient.SuccessHandler<DeviceRegistration> {
        override suspend fun handleSuccess(r: DeviceRegistration) {
          // Runs only on success; after an HttpError, RegistrationErrorLogger gets the error and
          // deviceId is not set here.
          tracker.deviceId.set(r.deviceId())
          RegistrationLogger.handleSuccess(r)
        }
      }
      // The returned Job lets the caller cancel the registration or wait for it.
      return core.apiClient.enqueue("register_device", Request.RegisterDevice(), onRegistered, RegistrationErrorLogger)
    }
  }
}
