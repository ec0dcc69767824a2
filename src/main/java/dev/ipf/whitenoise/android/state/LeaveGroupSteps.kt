/*
 * Picks how to leave a group: a sole member only deletes it locally with client cleanup, one that
 * GroupProjector says needs self-demotion runs ChatsControllerLeaveGroup, and any other member
 * calls leaveGroupCall through marmotIo.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.whitenoise.android.core.GroupProjector
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun ChatsController.leaveGroupSteps(
    soleMember: Boolean,
    account: String,
    groupIdHex: String,
    group: AppGroupRecordFfi,
    activeAccountIdHex: String,
    memberCount: Int,
    demotedBeforeLeave: Ref.BooleanRef,
): Any? =
    if (soleMember) {
        appState.deleteGroupLocalWithClientCleanup(account, groupIdHex)
    } else if (GroupProjector.requiresSelfDemoteBeforeLeave(group, activeAccountIdHex, memberCount)) {
        // NonCancellable lets this step run to completion even if the calling coroutine is
        // cancelled partway.
        withContext(NonCancellable) {
            ChatsControllerLeaveGroup(this@leaveGroupSteps, demotedBeforeLeave, account, groupIdHex)(this)
        }
    } else {
        appState.marmotIo { leaveGroupCall(account, groupIdHex) }
    }
