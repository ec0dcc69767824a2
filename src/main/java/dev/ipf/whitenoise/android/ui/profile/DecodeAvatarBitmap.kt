package dev.ipf.whitenoise.android.ui.profile

import android.graphics.Bitmap
import dev.ipf.whitenoise.android.media.MediaPipeline

/** Decode avatar bytes with sampling for the full-screen viewer. */
internal fun decodeAvatarBitmap(data: ByteArray): Bitmap? =
    MediaPipeline.decodeSampledBitmap(data, maxDimension = 2560)
