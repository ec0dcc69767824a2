package dev.ipf.marmotkit

/**
 * Result of starting an agent text stream: the id of the stream (chosen by the core when the
 * caller passes no streamIdHex).
 *
 * Nothing reads this record yet and no converter for it is in the bindings; the field is the one
 * startAgentTextStream's optional streamIdHex implies.
 */
data class AgentStreamStartFfi(
    var streamIdHex: String,
) {
    /**
     * Empty, so extension functions can be declared on AgentStreamStartFfi.Companion elsewhere.
     */
    companion object
}
