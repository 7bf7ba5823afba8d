/*
 * Wraps the device id that the server returned, read through deviceId().
 */
package app.session

/**
 * The device API's answer to a registration: the id that it gave this device.
 */
class DeviceRegistration(private val id: String) {
  fun deviceId(): String = id
}
