package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.GroupProjector
import java.util.concurrent.CancellationException

class ChatsController internal constructor(
    private val appState: WhiteNoiseAppState,
) {
    private var accountRef: String? = null
    private val chatRowsByGroup = LinkedHashMap<String, ChatListRowFfi>()
    private var groupRecordsById: Map<String, AppGroupRecordFfi> = emptyMap()
    suspend fun deleteGroupFromChatList(groupIdHex: String, leaveFirstHint: Boolean): Boolean {
        val account = accountRef ?: return false
        // Captured before removal so it can be folded back if leaving or wiping fails.
        val removedRow = chatRowsByGroup[chatRowKey(groupIdHex)]
        // The row is removed before any I/O so the list updates at once; every failure path below
        // restores the saved row.
        removeChatRow(groupIdHex)
        val accountIdHex = appState.activeAccount?.accountIdHex
        val liveMembers = try {
            appState.marmotIo { it.closeGroupMembersByGroup(account, groupIdHex) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // Without a member list, fall back to the caller's hint about whether to leave first.
        val shouldLeave = if (liveMembers != null) {
            liveMembers.any {
                GroupProjector.isActiveAccountMember(it, accountIdHex)
            }
        } else {
            leaveFirstHint
        }
        val soleNeedsDissolve = GroupProjector.shouldDissolveAsSoleMember(
            members = liveMembers,
            accountIdHex = accountIdHex,
        )
        // When shouldDissolveAsSoleMember is true, no leave is attempted before the local wipe.
        if (shouldLeave && !soleNeedsDissolve) {
            if (!leaveGroup(groupIdHex)) {
                removedRow?.let { foldChatRow(it) }
                return false
            }
        }
        val wipeOutcome = runCatching {
            appState.deleteGroupLocalWithClientCleanup(account, groupIdHex)
        }
        val wipeError = wipeOutcome.exceptionOrNull()
        if (wipeError != null) {
            // runCatching also traps coroutine cancellation, so it is rethrown here instead of
            // being reported as a delete failure.
            if (wipeError is CancellationException) throw wipeError
            removedRow?.let { foldChatRow(it) }
            appState.present(
                R.string.toast_couldnt_delete_chat,
                AppText.Plain(wipeError.message ?: wipeError::class.java.simpleName),
                isError = true,
            )
            return false
        }
        appState.present(R.string.toast_chat_deleted_local)
        return true
    }

    /**
     * If the active account is the sole admin of this group and the group has other members,
     * returns the members admin rights can be transferred to; null if not sole admin, if the
     * group should be dissolved instead, if there are no candidates, or if the member list
     * can't be loaded.
     */
    suspend fun soleAdminTransferCandidates(
        groupIdHex: String,
    ): List<AppGroupMemberRecordFfi>? {
        val account = accountRef ?: return null
        val group = groupRecordsById[groupIdHex] ?: return null
        val accountIdHex = appState.activeAccount?.accountIdHex
        val members = try {
            appState.marmotIo { it.closeGroupMembersByGroup(account, groupIdHex) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        if (GroupProjector.shouldDissolveAsSoleMember(members, accountIdHex)) {
            return null
        }
        if (!GroupProjector.isSoleAdminWithOtherMembers(group, accountIdHex, members.size)) {
            return null
        }
        // An empty candidate list becomes null, so callers check one value.
        return members.filter { GroupProjector.canTransferAdminTo(group, it, accountIdHex) }
            .takeIf { it.isNotEmpty() }
    }

}
