/*
 * Recycles the held bitmap, if any, when its Compose disposable effect is disposed.
 */
package dev.ipf.whitenoise.android.ui.profile

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

class AvatarBitmapDisposable(
    private val readyBitmap: Bitmap?,
) : DisposableEffectResult {
    override fun dispose() {
        readyBitmap?.recycle()
    }
}
