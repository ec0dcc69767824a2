package dev.ipf.marmotkit

/**
 * The result of a per-relay failure during publish.
 *
 * @property eventIdHex The hex-encoded event ID that failed to publish.
 * @property reason A human-readable description of the failure.
 */
public data class RelayFailureFfi(
    var eventIdHex: String,
    var reason: String,
) {
    /**
     * Empty companion is an extension hook. One entry per failed relay, keyed by event ID.
     */
    companion object
}
