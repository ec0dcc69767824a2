package dev.ipf.whitenoise.android.ui.medialibrary

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.state.TimelineMessage

/**
 * Builds the Shared Media tiles from a timeline snapshot, pairing each
 * message record with the media references stored under its message id.
 */
fun buildSharedMediaTiles(
    timelineSnapshot: List<TimelineMessage>,
    myAccountId: String,
    mediaReferences: Map<String, List<MediaAttachmentReferenceFfi>>,
): SharedMediaTiles {
    val messages = timelineSnapshot.map { it.record }
    // associate keeps the last pair per key, so duplicate message ids collapse to one map entry;
    // ids without stored references map to null rather than being dropped.
    return buildTiles(
        messages,
        messages.associate { it.messageIdHex to mediaReferences[it.messageIdHex] },
        myAccountId,
    )
}
