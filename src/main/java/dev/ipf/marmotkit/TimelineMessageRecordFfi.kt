/*
 * Holds one timeline message as a plain mutable value. Every field is a var, and the data class
 * derives equals, hashCode, toString and copy from all twenty-one constructor properties,
 * including the nested lists and optional nested records.
 */
package dev.ipf.marmotkit

/**
 * Equality compares the List fields element by element, so two records are equal only if their
 * tags and media match in the same order.
 */
data class TimelineMessageRecordFfi (
    var `messageIdHex`: kotlin.String, 
    var `sourceMessageIdHex`: kotlin.String?, 
    var `direction`: kotlin.String, 
    var `groupIdHex`: kotlin.String, 
    var `sender`: kotlin.String, 
    var `plaintext`: kotlin.String, 
    var `contentTokens`: MarkdownDocumentFfi, 
    var `kind`: kotlin.ULong, 
    var `tags`: List<MessageTagFfi>, 
    var `timelineAt`: kotlin.ULong, 
    var `receivedAt`: kotlin.ULong, 
    var `replyToMessageIdHex`: kotlin.String?, 
    var `replyPreview`: TimelineReplyPreviewFfi?, 
    var `mediaJson`: kotlin.String?, 
    var `media`: List<MediaAttachmentReferenceFfi>, 
    var `agentTextStreamJson`: kotlin.String?, 
    var `groupSystem`: GroupSystemEventFfi?, 
    var `reactions`: TimelineReactionSummaryFfi, 
    var `deleted`: kotlin.Boolean, 
    var `deletedByMessageIdHex`: kotlin.String?, 
    var `invalidationStatus`: kotlin.String?
) {
    /**
     * Has no members of its own, so any companion-level helpers must be declared as extensions on
     * TimelineMessageRecordFfi.Companion.
     */
    companion object
}
