package dev.ipf.marmotkit

/**
 * A group that could not be left, with the reason.
 */
data class GroupLeaveFailureFfi(
    var groupIdHex: String,
    var reason: String,
) {
    /**
     * The empty companion allows extension members on GroupLeaveFailureFfi.Companion.
     */
    companion object
}
