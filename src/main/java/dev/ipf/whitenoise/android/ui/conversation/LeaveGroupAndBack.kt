package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

/**
 * Runs [ConversationController.leaveGroup] and, only on success, navigates
 * back. A failed leave keeps the user on the conversation.
 */
internal suspend fun leaveGroupAndBack(
    controller: ConversationController,
    onBack: () -> Unit
) {
    // Navigation runs only on a true result, so a failed leave leaves the screen and its state in
    // place.
    if (controller.leaveGroup()) onBack()
}
