package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.GroupProjector
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class ChatsController(
    private val appState: WhiteNoiseAppState,
) {
    // Private state.
    private var accountRef: String? = null
    private var groupRecordsById: Map<String, AppGroupRecordFfi?> = mapOf()
    private var memberCacheByGroup: Map<String, List<AppGroupMemberRecordFfi>> = mapOf()

    // Every chat-list row, keyed by `chatRowKey(groupIdHex)`.
    private val chatRowsByGroup = LinkedHashMap<String, ChatListRowFfi>()

    // Local leave tombstones, keyed by hex group id; added by `markGroupLeft`.
    private var removedGroupIds: Set<String> = emptySet()

    suspend fun transferAdminThenDeleteFromChatList(
        groupIdHex: String,
        newAdmin: AppGroupMemberRecordFfi,
    ): Boolean {
        val account = accountRef ?: return false
        // A missing key and a null record both return false without a toast.
        val group = groupRecordsById[groupIdHex] ?: return false
        if (
            !GroupProjector.canTransferAdminTo(
                group = group,
                newAdmin = newAdmin,
                currentActorPubkeyHex = appState.activeAccount?.accountIdHex,
            )
        ) {
            appState.present(
                R.string.toast_couldnt_update_admin,
                R.string.toast_cant_transfer_admin,
                true,
            )
            return false
        }

        // The row is hidden before any network work so the list updates at once. The saved copy is
        // folded back in if the promote or step-down throws.
        val removedRow = chatRowsByGroup[chatRowKey(groupIdHex)]
        removeChatRow(groupIdHex)

        var grantedBeforeLeave = false
        val left = try {
            appState.withGroupCommitLock(account, groupIdHex) {
                val update = appState.marmotIo {
                    promoteAdmin(account, groupIdHex, newAdmin)
                }
                // This is set only after `promoteAdmin` returns, so the error toast can tell
                // "nothing changed" apart from "granted, but still a member".
                grantedBeforeLeave = true
                appState.applyLocalGroupUpdate(update.details.group)
                // Once the promotion has succeeded, the step-down must finish even if the caller
                // is cancelled. Otherwise the account would keep its place in a group it has
                // already handed over.
                withContext(NonCancellable) {
                    stepDownFromGroup(account, groupIdHex)
                }
            }
            true
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            appState.present(
                when {
                    grantedBeforeLeave -> R.string.toast_granted_but_couldnt_step_down
                    else -> R.string.toast_couldnt_update_admin
                },
                AppText.Plain(e.message ?: e.javaClass.simpleName),
                true,
            )
            removedRow?.let { foldChatRow(it) }
            false
        }
        if (!left) return false

        // A failed local cleanup is swallowed and the deleted toast still shows. Cancellation is
        // the only exception that propagates.
        runCatching { deleteGroupLocalWithClientCleanup(appState, account, groupIdHex) }
            .onFailure { if (it is CancellationException) throw it }
        appState.present(R.string.toast_chat_deleted_local)
        return true
    }

    fun markGroupLeft(groupIdHex: String) {
        if (accountRef == null) return
        // Only groups that currently have a chat row get a tombstone. Unknown ids are ignored.
        val wasRow = getChatRows().any { it.groupIdHex == groupIdHex }
        if (!wasRow) return
        val selfHex = appState.activeAccount?.accountIdHex
        val cachedMembers = memberCacheByGroup[groupIdHex]
        if (cachedMembers != null && selfHex != null) {
            memberCacheByGroup = memberCacheByGroup +
                (groupIdHex to GroupProjector.membersWithoutActiveAccount(cachedMembers, selfHex))
        }
        removedGroupIds = removedGroupIds + groupIdHex
        recompute()
    }

}
