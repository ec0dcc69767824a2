package dev.ipf.marmotkit

/**
 * One update of a watched agent text stream: the text received and whether the stream has
 * finished. AgentStreamSubscription.next() never returns null, so the end of the stream is told
 * by finished.
 *
 * The app reads no field of it and no converter for it is in the bindings; the fields are the
 * fewest the name and that non-null next() imply.
 */
data class AgentStreamUpdateFfi(
    var text: String,
    var finished: Boolean,
) {
    /**
     * Empty, so extension functions can be declared on AgentStreamUpdateFfi.Companion elsewhere.
     */
    companion object
}
