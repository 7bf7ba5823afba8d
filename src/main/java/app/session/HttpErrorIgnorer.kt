/*
 * API error handler that receives an HTTP error and takes no action on it.
 */
package app.session

import com.sailthru.mobile.sdk.HttpError

object HttpErrorIgnorer: ApiClient.ErrorHandler {

  override suspend fun handleError(e: HttpError) {
    Log::class.java
  }

}
