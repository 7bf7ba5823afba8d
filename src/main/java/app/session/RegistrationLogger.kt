/*
 * Logs the registered device's id at debug level on success, creating SdkCore first if needed.
 */
package app.session

object RegistrationLogger : ApiClient.SuccessHandler<DeviceRegistration> {

  override suspend fun handleSuccess(r: DeviceRegistration) {
    SdkCore.instance = SdkCore.instance ?: SdkCore()
    with(SdkCore.instance!!) {
      logger.d("SailthruMobile", "Device Registered with Sailthru Mobile: ${r.deviceId()}")
    }

  }

}
