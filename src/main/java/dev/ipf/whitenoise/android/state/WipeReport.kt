package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.WipeOutcomeFfi

/** What a sign-out-and-wipe did, for the report shown when it left anything behind. */
data class WipeReport(
    val groupsLeft: Int,
    val groupLeaveFailures: Int,
    val keyPackagesDeleted: Int,
    val keyPackageFailures: Int,
    val localWipeDone: Boolean,
    val localWipeReason: String?,
) {
    /** True when every group was left, every key package deleted and local data wiped. */
    val clean: Boolean
        get() = groupLeaveFailures == 0 && keyPackageFailures == 0 && localWipeDone
}

/** Summarizes the core's wipe outcome. */
fun wipeReport(outcome: WipeOutcomeFfi): WipeReport =
    WipeReport(
        groupsLeft = outcome.groupsLeft.toInt(),
        groupLeaveFailures = outcome.groupLeaveFailures.size,
        keyPackagesDeleted = outcome.keyPackagesDeleted.toInt(),
        keyPackageFailures = outcome.keyPackageFailures.size,
        localWipeDone = outcome.localCleanup.completed,
        localWipeReason = outcome.localCleanup.reason,
    )
