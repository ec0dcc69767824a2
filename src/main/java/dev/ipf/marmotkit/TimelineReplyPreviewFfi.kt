/*
 * Reply-preview record: sender, plaintext with markdown tokens, unsigned kind, optional JSON
 * fields beside a media list, and a deleted flag.
 */
package dev.ipf.marmotkit

data class TimelineReplyPreviewFfi (
    var messageIdHex: kotlin.String, 
    var sender: kotlin.String, 
    var plaintext: kotlin.String, 
    var contentTokens: MarkdownDocumentFfi, 
    var kind: kotlin.ULong, 
    var mediaJson: kotlin.String?, 
    var media: List<MediaAttachmentReferenceFfi>, 
    var agentTextStreamJson: kotlin.String?, 
    var deleted: kotlin.Boolean
) {
    companion object
}
