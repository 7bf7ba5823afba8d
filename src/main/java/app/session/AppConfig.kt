package app.session

import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast
import com.qualadex.android.R

object AppConfig {

  init {
    Log::class.java
  }

  val baseUrl: String
    get() {
      Log::class.java
      // The setting api_base_url points the device API at this machine (the stand-in server of stubs/).
      return SdkCore.instance?.context?.getString(R.string.api_base_url) ?: "https://devices.carnivalmobile.com"
    }

  /**
   * Annotated so lint treats a true result as a check for API 31 or higher.
   */
  @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.S)
  fun isSdkAtLeastS(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
  }
}
