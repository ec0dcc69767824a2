package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.marmotkit.TimelineMessageRecordFfi

/** Projects the core's timeline rows into the app's message records and texts. */
object TimelineProjector {

    /**
     * The app record of a timeline row: timeline time stands as the recorded time, and a group
     * system row gets the [MessageProjector.GROUP_SYSTEM_TAG] marker so it stays recognisable.
     */
    fun toAppMessageRecord(message: TimelineMessageRecordFfi): AppMessageRecordFfi {
        val system = message.groupSystem
        val tags = if (system == null) {
            message.tags
        } else {
            message.tags + MessageTagFfi(listOf(MessageProjector.GROUP_SYSTEM_TAG, system.systemType))
        }
        return AppMessageRecordFfi(
            messageIdHex = message.messageIdHex,
            direction = message.direction,
            groupIdHex = message.groupIdHex,
            sender = message.sender,
            plaintext = message.plaintext,
            contentTokens = message.contentTokens,
            kind = message.kind,
            tags = tags,
            recordedAt = message.timelineAt,
            receivedAt = message.receivedAt,
        )
    }

    /**
     * The text a timeline row shows: the deleted text, the core's sentence for a system event, the
     * body, or for a row that is only media the first attachment's label.
     */
    fun displayBody(projected: TimelineMessageRecordFfi, copy: MessageTextCopy): String {
        if (projected.deleted) return copy.deletedBody
        projected.groupSystem?.let { return it.text }
        if (projected.plaintext.isNotBlank()) return projected.plaintext
        return projected.media.firstOrNull()?.toMediaPreviewFallback()?.text(copy) ?: projected.plaintext
    }
}
