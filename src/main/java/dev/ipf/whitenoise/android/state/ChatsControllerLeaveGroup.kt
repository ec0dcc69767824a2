package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.SendSummaryFfi

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * Steps down as admin first, marks the demotion, applies the updated group locally,
 * then leaves the group.
 */
internal class ChatsControllerLeaveGroup(
    private val controller: ChatsController,
    private val demotedBeforeLeave: Ref.BooleanRef,
    private val account: String,
    private val groupIdHex: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): SendSummaryFfi {
        val demoteResult =
            controller.appState.marmotIo { selfDemoteAdminDetailed(account, groupIdHex) }
        // Set right after demotion succeeds; if the demote throws, the flag stays untouched and
        // the group is not left.
        demotedBeforeLeave.element = true
        // Applies the demoted group locally before leaving, so local state already shows the lost
        // admin role even if the leave then fails.
        controller.appState.applyLocalGroupUpdate(demoteResult.details.group)
        return controller.appState.marmotIo { leaveGroup(account, groupIdHex) }
    }
}
