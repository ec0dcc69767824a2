package dev.ipf.marmotkit

/**
 * A group system message (rename, membership or retention change ...): its type and display text,
 * plus the fields that apply to that type; the others are null.
 */
data class GroupSystemEventFfi(
    var systemType: String,
    var text: String,
    var actorAccountIdHex: String?,
    var subjectAccountIdHex: String?,
    var name: String?,
    var oldName: String?,
    var oldRetentionSeconds: ULong?,
    var newRetentionSeconds: ULong?,
) {
    /**
     * The empty companion allows extension members on GroupSystemEventFfi.Companion.
     */
    companion object
}
