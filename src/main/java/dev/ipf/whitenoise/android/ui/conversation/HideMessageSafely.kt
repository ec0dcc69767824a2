/*
 * Hides a message for the current user, turning any thrown exception into false instead of letting
 * it escape.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

internal fun hideMessageSafely(
    controller: ConversationController,
    messageId: String,
): Boolean = runCatching { controller.hideMessageForMe(messageId) }.isSuccess
