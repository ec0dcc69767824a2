/*
 * Self-demotes the account in the controller's group, applies the returned mutation details, then
 * leaves the group and returns the leave's send summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.SendSummaryFfi
import kotlin.jvm.internal.Ref

internal suspend fun demoteThenLeave(
    controller: ConversationController,
    demotedBeforeLeave: Ref.BooleanRef,
    account: String,
): SendSummaryFfi {
    val demoteResult =
        controller.appState.marmotIo {
            selfDemoteOnMarmot(this, account, controller)
        }
    // The flag is set before the leave, so it stays true if leaving fails.
    demotedBeforeLeave.element = true
    controller.applyMutationDetails(account, demoteResult.details)
    return controller.appState.marmotIo {
        leaveGroupAfterDemote(this, account, controller)
    }
}
