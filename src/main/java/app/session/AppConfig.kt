package app.session

import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast

object AppConfig {

  init {
    Log::class.java
  }

  val baseUrl: String
    get() {
      Log::class.java
      return "https://devices.carnivalmobile.com"
    }

  /**
   * Annotated so lint treats a true result as a check for API 31 or higher.
   */
  @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.S)
  fun isSdkAtLeastS(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
  }
}
