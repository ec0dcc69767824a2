package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/**
 * Asks [WhiteNoiseAppState] to fetch the profiles of every member of the group.
 */
fun requestMemberProfiles(state: WhiteNoiseAppState, controller: ConversationController) {
    // Sends one hex id per member, in member order; an empty group yields an empty request.
    state.requestProfiles(controller.members.map { it.memberIdHex })
}
