package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.AppGroupTypeFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.GroupProjector
import java.util.concurrent.CancellationException

class ChatsController
    internal constructor(
      private val appState: WhiteNoiseAppState,
    ) {
      // Chat list rows keyed by chatRowKey(groupIdHex).
      private val chatRowsByGroup = LinkedHashMap<String, ChatListRowFfi>()
      // Keyed by group id hex.
      private var memberCacheByGroup: Map<String, List<AppGroupMemberRecordFfi>> = emptyMap()
      private var groupRecordsById: Map<String, AppGroupRecordFfi> = emptyMap()
      private var removedGroupIds: Set<String> = emptySet()

      private var accountRef: String? = null

    suspend fun leaveGroup(groupIdHex: String): Boolean {
        // Without an account, or for an unknown group, returns false with no toast.
        val currentAccountPubkeyHex = accountRef ?: return false
        val group = groupRecordsById[groupIdHex] ?: return false
        val activeAccountPubkeyHex = appState.activeAccount?.accountIdHex
        // Set inside the commit lock so a failure after handing over admin gets its own toast.
        var demotedBeforeLeave = false

        try {
            val beforeMembers = appState.marmotIo {
                leaveGroupMembers(currentAccountPubkeyHex, groupIdHex)
            }
            // Counted before leaving; it picks both the dissolve check and the two-member path
            // below.
            val beforeMemberCount = beforeMembers.size
            val shouldDissolveAsSoleMember = GroupProjector.shouldDissolveAsSoleMember(
                members = beforeMembers,
                activeAccountPubkeyHex = activeAccountPubkeyHex,
            )
            // A sole member dissolves the group, so the admin check is skipped; otherwise
            // canLeaveGroup must allow the leave.
            if (!shouldDissolveAsSoleMember &&
                !GroupProjector.canLeaveGroup(
                    group = group,
                    activeAccountPubkeyHex = activeAccountPubkeyHex,
                    memberCount = beforeMemberCount,
                )
            ) {
                appState.present(
                    R.string.toast_make_another_admin_before_leaving,
                    R.string.toast_group_needs_admin,
                )
                return false
            }

            appState.withGroupCommitLock(currentAccountPubkeyHex, groupIdHex) {
                if (shouldDissolveAsSoleMember) {
                    appState.marmotIoVoid {
                        dissolveGroupLocal(currentAccountPubkeyHex, groupIdHex)
                    }
                    appState.deleteGroupLocalInstanceIfSupported(currentAccountPubkeyHex, groupIdHex)
                    appState.clearActiveAccountGroupPublishedLifecycle(currentAccountPubkeyHex, groupIdHex)
                    // Only this path drops the row directly; the other paths hide it through
                    // removedGroupIds and recompute().
                    chatRowsByGroup.remove(chatRowKey(groupIdHex))
                    return@withGroupCommitLock true
                }

                // With exactly two members the leave goes through leaveGroupCommit; larger groups
                // use the one-shot command list.
                if (beforeMemberCount == 2) {
                    if (group.groupType != AppGroupTypeFfi.DM) {
                        // Hand admin to the peer before leaving so the group keeps an admin.
                        val peerPubkeyHex = appState.marmotIo {
                            leaveGroupMembers(currentAccountPubkeyHex, groupIdHex)
                        }
                            .map { it.identityPubkeyHex }
                            .firstOrNull { it != activeAccountPubkeyHex }
                        if (peerPubkeyHex != null) {
                            val batch = appState.marmotIo {
                                promoteAndPublishSingle(
                                    /* accountPubkeyHex = */ currentAccountPubkeyHex,
                                    /* groupIdHex = */ groupIdHex,
                                    /* newAdminPubkeyHex = */ peerPubkeyHex,
                                )
                            }
                            appState.publishEvolutionFromBackend(batch)
                            // Set only after the promotion is published, so a failure in
                            // promoteAndPublishSingle still gets the plain "couldn't leave" toast.
                            demotedBeforeLeave = true
                        }
                    }
                    if (!leaveGroupCommit(currentAccountPubkeyHex, groupIdHex)) {
                        return@withGroupCommitLock false
                    }
                } else {
                    // An empty command list means the backend rejected the leave.
                    val cmds = appState.marmotIo {
                        leaveGroupOneShot(
                            currentAccountPubkeyHex,
                            groupIdHex,
                            cachedMlsLeaveKeyPackagePublishData(currentAccountPubkeyHex),
                        )
                    }
                    if (cmds.isEmpty()) {
                        appState.present(
                            R.string.toast_couldnt_leave_chat,
                            AppText.Plain(AppText.Identifiers.WHITENOISE_BACKEND_BUSY),
                            isError = true,
                        )
                        return@withGroupCommitLock false
                    }
                    // If applying bridge commands throws, the inbox commands and replication
                    // cleanup are skipped and the catch shows the error toast.
                    appState.applyRequiredBridgeCommands(cmds, "leave_group:incremental")
                    appState.applyAccountInboxCommands(cmds, "leave_group:incremental")
                    appState.removeActiveAccountGroupFromReplicationState(
                        currentAccountPubkeyHex,
                        groupIdHex,
                    )
                }
                true
            }

            appState.removeActiveAccountFromGroupMemberSnapshot(
                currentAccountPubkeyHex,
                groupIdHex,
            )
            // With no active account the member cache and removed set stay untouched and the list
            // is not recomputed.
            if (activeAccountPubkeyHex != null) {
                memberCacheByGroup = memberCacheByGroup +
                        (groupIdHex to GroupProjector.membersWithoutActiveAccount(
                            members = beforeMembers,
                            activeAccountPubkeyHex = activeAccountPubkeyHex,
                        ))
                removedGroupIds = removedGroupIds + groupIdHex
                recompute()
            }

            appState.present(R.string.toast_left_chat)
            return true
        } catch (coroutineCancelled: CancellationException) {
            // Cancellation is rethrown before the catch-all so a cancelled coroutine stops here
            // instead of showing a "couldn't leave" toast.
            throw coroutineCancelled
        } catch (error: Throwable) {
            // Falls back to the exception class name when the message is null, so the toast always
            // has some reason text.
            val reason = error.message ?: error::class.java.simpleName
            if (demotedBeforeLeave) {
                appState.present(
                    R.string.toast_demoted_but_couldnt_leave,
                    AppText.Plain(reason),
                    isError = true,
                )
            } else {
                appState.present(
                    R.string.toast_couldnt_leave_chat,
                    AppText.Plain(reason),
                    isError = true,
                )
            }
            return false
        }
    }

    /**
     * Deletes the group locally and drops its chat row. If the backend call
     * fails, the row is put back and an error toast is shown.
     */
    suspend fun deleteGroupLocalFromChatList(
        groupIdHex: String,
        notify: Boolean = true,
    ): Boolean {
        val currentAccountPubkeyHex = accountRef ?: return false
        // Snapshot the row before we drop it so a backend failure can put it back.
        val restore = chatRowsByGroup[chatRowKey(groupIdHex)]
        // The row is dropped before the backend call, so the list updates at once.
        removeChatRow(groupIdHex)
        try {
            deleteGroupLocalWithClientCleanup(appState, currentAccountPubkeyHex, groupIdHex)
        } catch (coroutineCancelled: CancellationException) {
            throw coroutineCancelled
        } catch (failure: Throwable) {
            // Put the row back and report the failure.
            restore?.let { foldChatRow(it) }
            appState.present(
                R.string.toast_couldnt_delete_chat,
                AppText.Plain(failure.message ?: failure::class.java.simpleName),
                isError = true,
            )
            return false
        }
        // notify only silences the success toast; a failure is still reported.
        if (notify) {
            appState.present(R.string.toast_chat_deleted_local)
        }
        return true
    }

}
