package dev.ipf.marmotkit

/**
 * One stored attachment from a message, identified by messageIdHex together with attachmentIndex.
 * Both timestamps are unsigned, so neither can be negative.
 */
public data class MediaRecordFfi(
    var `messageIdHex`: kotlin.String,
    /**
     * Index of the attachment within the source message.
     */
    var `attachmentIndex`: kotlin.UInt,
    var `direction`: kotlin.String,
    var `groupIdHex`: kotlin.String,
    var `sender`: kotlin.String,
    var `reference`: MediaAttachmentReferenceFfi,
    var `caption`: kotlin.String?,
    /**
     * Timestamp when the originating message was created.
     */
    var `recordedAt`: kotlin.ULong,
    /**
     * Timestamp when the record was received.
     */
    var `receivedAt`: kotlin.ULong,
) {
    /**
     * Empty companion object, present so extensions can be declared on the type.
     */
    public companion object
}
