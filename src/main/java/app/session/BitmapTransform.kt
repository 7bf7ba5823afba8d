/*
 * Base for steps that take one bitmap and return a transformed bitmap.
 */
package app.session

import android.graphics.Bitmap

abstract class BitmapTransform {
    abstract fun transform(bitmap: Bitmap): Bitmap
}
