package dev.ipf.whitenoise.android.state

/**
 * Demotes the local user from admin in this group and applies the
 * resulting mutation details.
 */
suspend fun ConversationController.selfDemote(account: String) {
    // The server-side demotion happens first; local state changes only from the returned details.
    val demoteResult = appState.marmotIo {
        selfDemoteAdminDetailed(account, group.groupIdHex)
    }
    applyMutationDetails(account, demoteResult.details)
}
