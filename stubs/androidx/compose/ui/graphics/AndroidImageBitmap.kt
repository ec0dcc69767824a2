// Stand-in for the Android-only androidx.compose.ui.graphics.asImageBitmap() on android.graphics.Bitmap:
// copies the Android bitmap's pixels into a Skia image that Compose desktop can draw.
@file:JvmName("StubAndroidImageBitmapKt")
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * A copy: later bitmap edits don't show, unlike on Android.
 */
fun Bitmap.asImageBitmap(): ImageBitmap {
    val w = width
    val h = height
    // getPixels gives non-premultiplied ARGB ints; Skia's BGRA_8888 wants B, G, R, A bytes.
    val argb = IntArray(w * h)
    getPixels(argb, 0, w, 0, 0, w, h)
    val bytes = ByteArray(argb.size * 4)
    for (i in argb.indices) {
        val c = argb[i]
        bytes[i * 4] = (c and 0xFF).toByte()
        bytes[i * 4 + 1] = (c ushr 8 and 0xFF).toByte()
        bytes[i * 4 + 2] = (c ushr 16 and 0xFF).toByte()
        bytes[i * 4 + 3] = (c ushr 24 and 0xFF).toByte()
    }
    val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    return Image.makeRaster(info, bytes, w * 4).toComposeImageBitmap()
}
