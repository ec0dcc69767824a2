/*
 * Holds one application message as a mutable data class, pairing its raw plaintext with parsed
 * content tokens, tags and two unsigned timestamps.
 */
package dev.ipf.marmotkit

data class AppMessageRecordFfi(
    var `messageIdHex`: kotlin.String,
    var `direction`: kotlin.String,
    var `groupIdHex`: kotlin.String,
    var `sender`: kotlin.String,
    var `plaintext`: kotlin.String,
    var `contentTokens`: MarkdownDocumentFfi,
    var `kind`: kotlin.ULong,
    var `tags`: List<MessageTagFfi>,
    var `recordedAt`: kotlin.ULong,
    var `receivedAt`: kotlin.ULong,
) {
    companion object
}
