/*
 * Takes the parsed answer of GetInAppMessage and shows a non-null message as a long toast.
 */
package app.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Shows an in-app message that the server gave, on the context it was asked for.
 */
class InAppMessageCallback(private val context: Context) : ApiClient.SuccessHandler<String?> {

  override suspend fun handleSuccess(r: String?) {
    if (r != null) {
      // Handlers can run on a background dispatcher such as Dispatchers.IO, so the toast is posted
      // to the main looper; a null message shows nothing.
      Handler(Looper.getMainLooper()).post { Toast.makeText(context, r, Toast.LENGTH_LONG).show() }
    }
  }
}
