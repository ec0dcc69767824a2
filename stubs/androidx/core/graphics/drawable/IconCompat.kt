// Stand-in for androidx.core.graphics.drawable.IconCompat (part of Google's AndroidX core library,
// which is not on Maven Central): only the members the app calls, over android.graphics.drawable.Icon.
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.drawable.Icon

/** An icon, turned into the platform [Icon] when a notification is built. */
class IconCompat private constructor(private val platform: Icon) {

    internal fun toIcon(): Icon = platform

    companion object {
        @JvmStatic
        fun createWithBitmap(bitmap: Bitmap): IconCompat = IconCompat(Icon.createWithBitmap(bitmap))

        internal fun wrap(icon: Icon): IconCompat = IconCompat(icon)
    }
}
