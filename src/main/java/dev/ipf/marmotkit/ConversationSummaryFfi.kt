package dev.ipf.marmotkit

/**
 * The conversation (group) a message is shown in.
 *
 * Only named as a parameter type by the app (MessageBubble.3) and never read; it crosses no FFI
 * call, so it has no converter. Its one field is the key every conversation has.
 */
data class ConversationSummaryFfi(
    var groupIdHex: String,
) {
    /**
     * Empty, so extension functions can be declared on ConversationSummaryFfi.Companion.
     */
    companion object
}
