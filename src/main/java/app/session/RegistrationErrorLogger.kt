/*
 * Logs a registration HTTP error's message at error level, creating SdkCore first if needed.
 */
package app.session

import com.sailthru.mobile.sdk.HttpError

object RegistrationErrorLogger : ApiClient.ErrorHandler {

  override suspend fun handleError(e: HttpError) {
    SdkCore.instance = SdkCore.instance ?: SdkCore()
    with(SdkCore.instance!!) {
      logger.e("SailthruMobile", "Sailthru Mobile Registration Error ${e.message}")
    }
  }

}
