// Stand-in for the session SDK's HTTP error (outside code, not available here): a failed call's
// status (0 when the server gave no answer) and message.
package com.sailthru.mobile.sdk

class HttpError(val statusCode: Int, message: String) : Exception(message)
