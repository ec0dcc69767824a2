package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import android.net.Uri

import dev.ipf.whitenoise.android.media.MediaPipeline
import dev.ipf.whitenoise.android.state.PendingAttachment
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.media.safeGetType

/**
 * Read the system-picker selection into queued attachments. Reads sequentially;
 * the combined ceiling (32 MiB) is enforced against the running TOTAL plaintext
 * bytes. Reports whether any item overflowed, and stops once the combined budget
 * is used up.
 */
@Suppress("NestedBlockDepth")
internal suspend fun readPickedMedia(
    uris: List<Uri>,
    context: Context,
    appState: WhiteNoiseAppState,
): Pair<List<PendingAttachment>, Boolean> {
    val added = mutableListOf<PendingAttachment>()
    var totalBytes = 0L
    var overflowed = false
    for (uri in uris) {
        // The combined-message ceiling: stop before any read that could exceed it.
        @Suppress("MagicNumber") // the combined ceiling stated in bytes
        val combinedCeiling = 32L * 1024 * 1024 // 32 MiB
        // Remaining budget is never negative, e.g. 32 MiB minus 30 MiB already queued leaves 2 MiB
        // for the next item.
        val combinedRemaining = (combinedCeiling - totalBytes).coerceAtLeast(0)
        // Once the budget is spent, later picks are dropped and reported as overflow.
        if (combinedRemaining <= 0L) {
            overflowed = true
            break
        }
        // The MIME type picks the video or image lane.
        val mediaType = context.contentResolver.safeGetType(uri)
        // Only a video/ prefix takes the video lane; any other type, including an unknown one, is
        // read as an image.
        if (mediaType.startsWith("video/", ignoreCase = true)) {
            when (val result = MediaPipeline.readVideoForUpload(context, uri, combinedRemaining)) {
                is MediaPipeline.VideoReadResult.Success ->
                    PendingAttachment(
                        plaintextBytes = result.video.bytes,
                        mediaType = result.video.mediaType,
                        fileName = result.video.fileName,
                        dim = "${result.video.width}x${result.video.height}",
                        thumbhash = result.video.thumbhash,
                    ).also {
                        // Only successful reads count toward the total, so a failed video consumes
                        // no budget.
                        totalBytes += it.plaintextBytes.size
                        added += it
                    }
                MediaPipeline.VideoReadResult.TooLarge -> overflowed = true
                // A failed video is skipped silently and does not set the overflow flag.
                MediaPipeline.VideoReadResult.Failed -> Unit
            }
            continue
        }
        val image = appState.readImageAttachment(context, uri, combinedRemaining)
        // An image over the remaining budget is skipped, but smaller later items may still fit.
        if (image.overflowed) {
            overflowed = true
            continue
        }
        if (image.attachment != null) {
            added += image.attachment
            totalBytes += image.attachment.plaintextBytes.size
        }
    }
    return added to overflowed
}
