package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.TimelineMessageRecordFfi
import dev.ipf.whitenoise.android.core.ReplyMediaKind

/** Delivery state of a message row. Only the user's own rows show it. */
enum class MessageStatus {
    // Handed to the core, not confirmed yet.
    Sending,

    // Accepted by the core (or received).
    Sent,

    // The send or upload failed; the row offers retry and discard.
    Failed,
}

/**
 * One row of the conversation timeline: the app-level record, the core's projection of it (null
 * for a local send the core has not projected yet) and its delivery status.
 */
data class TimelineMessage(
    val record: AppMessageRecordFfi,
    val projected: TimelineMessageRecordFfi?,
    val status: MessageStatus = MessageStatus.Sent,
) {
    /** The message id hex; the row's key in lists. */
    val id: String get() = record.messageIdHex
}

/** What a reply row quotes: the target's id, sender, body text and media kind. */
data class ReplyPreview(
    val messageIdHex: String,
    val sender: String,
    val body: String,
    val mediaKind: ReplyMediaKind,
)

/**
 * Timeline order: oldest first by recorded time. Messages of the same second compare equal, so a
 * stable sort keeps the order the core delivered them in.
 */
internal fun compareTimelineMessages(a: TimelineMessage, b: TimelineMessage): Int =
    a.record.recordedAt.compareTo(b.record.recordedAt)

/**
 * Delete for everyone is offered on a message that exists on the network (a non-blank id that is
 * not a local placeholder) and is not deleted yet, in a conversation that allows mutations, to
 * its sender or to an admin.
 */
fun canDeleteMessageForEveryone(
    allowsMessageMutations: Boolean,
    mine: Boolean,
    isSelfAdmin: Boolean,
    messageIdHex: String,
    deleted: Boolean,
): Boolean =
    allowsMessageMutations &&
        !deleted &&
        messageIdHex.isNotBlank() &&
        !messageIdHex.startsWith(LOCAL_MESSAGE_ID_PREFIX) &&
        (mine || isSelfAdmin)

// Id prefix of rows that only exist on this device (sends not yet accepted by the core).
internal const val LOCAL_MESSAGE_ID_PREFIX = "local-"
