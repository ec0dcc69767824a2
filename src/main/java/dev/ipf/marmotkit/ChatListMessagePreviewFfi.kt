package dev.ipf.marmotkit

/**
 * Preview of the last message shown in a chat-list row.
 */
data class ChatListMessagePreviewFfi(
    /** Hex-encoded id of the source message. */
    var messageIdHex: String,
    var sender: String,
    /** Sender's display name, if known. */
    var senderDisplayName: String?,
    /** Plain-text content. */
    var plaintext: String,
    /** Token tree mirroring `plaintext`, suitable for in-row formatted rendering. */
    var contentTokens: MarkdownDocumentFfi,
    var kind: ULong,
    /** Timeline order key. */
    var timelineAt: ULong,
    var deleted: Boolean
) {
    /**
     * Empty companion object, kept so extension functions can be attached to the type itself.
     * Every field is a var, so any holder can change a preview in place.
     */
    companion object
}
