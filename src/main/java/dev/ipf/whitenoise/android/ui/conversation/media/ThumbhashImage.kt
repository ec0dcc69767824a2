package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.ipf.whitenoise.android.media.Thumbhash

/** Decodes a `thumbhash` into an [ImageBitmap], or returns null if it can't be decoded. */
fun thumbhashToImageBitmap(thumbhash: String): ImageBitmap? =
    Thumbhash.decodeToBitmap(thumbhash)?.asImageBitmap()
