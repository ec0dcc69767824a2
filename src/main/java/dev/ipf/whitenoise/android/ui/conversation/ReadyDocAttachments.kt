package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.media.MediaPipeline
import dev.ipf.whitenoise.android.media.Thumbhash
import dev.ipf.whitenoise.android.state.PendingAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Off-Main pass over the document [attachments] that computes a thumbhash
 * for every image attachment that doesn't have one yet. The image is
 * decoded as a downsampled bitmap, which is recycled after encoding.
 */
internal suspend fun readyDocAttachments(attachments: List<PendingAttachment>): List<PendingAttachment> =
    withContext(Dispatchers.IO) {
        attachments.map { p ->
            val thash: String? = if (
                p.mediaType.startsWith("image/", ignoreCase = true) &&
                p.thumbhash == null
            ) {
                // Decoding is downsampled with 1280 as the bound, so the hash never needs the
                // full-size bitmap in memory.
                val bmp = MediaPipeline.decodeSampledBitmap(
                    p.plaintextBytes,
                    1280,
                )
                val encoded = bmp?.let { Thumbhash.encodeFromBitmap(it) }
                // Recycle only after encoding, since the hash reads the bitmap's pixels.
                bmp?.recycle()
                encoded
            } else {
                null
            }
            // A failed decode gives null, so the existing thumbhash (or null) is kept, and
            // non-image items come back unchanged.
            p.copy(
                thumbhash = thash ?: p.thumbhash,
            )
        }
    }
