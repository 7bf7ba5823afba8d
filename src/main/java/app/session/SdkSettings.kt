/*
 * A single shared, mutable switch for in-app messages, on by default.
 */
package app.session

object SdkSettings {
  var inAppMessagesEnabled = true
}
