package dev.ipf.whitenoise.android.ui.conversation.media

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

/** Extracts a scaled poster frame from the start of the video. Always releases the retriever. */
internal fun videoFrame(f: File): android.graphics.Bitmap? {
    val mmr = MediaMetadataRetriever()
    return try {
        mmr.setDataSource(f.absolutePath)
        // Both bounds are 1280, so the frame is scaled to fit within a 1280 by 1280 box.
        val edge = 1280
        // Time zero with the closest sync frame gives a keyframe near the start, avoiding a
        // costlier exact-frame decode.
        mmr.getScaledFrameAtTime(
            0L,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            edge,
            edge,
        )
    } catch (_: Throwable) {
        null
    } finally {
        // Release failures are swallowed so they cannot replace the returned frame or null.
        runCatching { mmr.release() }
    }
}
