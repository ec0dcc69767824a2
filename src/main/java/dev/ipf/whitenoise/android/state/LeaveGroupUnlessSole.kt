/*
 * Picks how an account exits a group. A sole member gets local deletion with client cleanup. When
 * GroupProjector requires it, the account self-demotes and then leaves. Otherwise it does a plain
 * leave.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.core.GroupProjector
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Sole member deletes the group locally; otherwise leaves, self-demoting first when required. */
internal suspend fun leaveGroupUnlessSole(
    soleMember: Boolean,
    controller: ConversationController,
    account: String,
    activeAccountIdHex: String,
    memberCount: Int,
    demotedBeforeLeave: Ref.BooleanRef,
): Any? {
    if (soleMember) {
        return controller.appState.deleteGroupLocalWithClientCleanup(
            account,
            controller.group.groupIdHex,
        )
    }
    return if (GroupProjector.requiresSelfDemoteBeforeLeave(
            controller.group,
            activeAccountIdHex,
            memberCount,
        )
    ) {
        // NonCancellable runs demote and leave to completion, so cancellation cannot stop between
        // demoting and leaving.
        withContext(NonCancellable) {
            demoteThenLeave(controller, demotedBeforeLeave, account)
        }
    } else {
        controller.appState.marmotIo {
            leaveGroupOnMarmot(this, account, controller)
        }
    }
}
