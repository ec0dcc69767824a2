/*
 * Closed set of five quarantine reasons, whose ordinals follow the order of declaration.
 */
package dev.ipf.marmotkit

enum class AppGroupHydrationQuarantineReasonFfi {
    OPEN_MLS_LOAD_FAILED,
    OPEN_MLS_GROUP_MISSING,
    MEMBER_VALIDATION_FAILED,
    GROUP_RECORD_LOAD_FAILED,
    PENDING_COMMIT_RECOVERY_FAILED,
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object
}
