/*
 * Invites the members named by the given refs through the controller and returns its result.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

suspend fun inviteMembers(
    controller: ConversationController,
    refs: List<String>,
): Boolean = controller.inviteMembers(refs, false)
