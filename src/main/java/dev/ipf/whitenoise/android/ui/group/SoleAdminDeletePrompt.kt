package dev.ipf.whitenoise.android.ui.group

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.whitenoise.android.state.ChatListItem

/**
 * Prompt for deleting the group [item] while the user is its sole admin; [candidates] are the
 * members that admin rights can be handed to.
 */
data class SoleAdminDeletePrompt(
    val item: ChatListItem,
    val candidates: List<AppGroupMemberRecordFfi>,
)
