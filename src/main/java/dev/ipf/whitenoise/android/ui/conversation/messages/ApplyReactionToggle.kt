/*
 * Suspends while the conversation controller toggles the given emoji reaction on the message
 * record.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun applyReactionToggle(
    controller: ConversationController,
    emoji: String,
    record: AppMessageRecordFfi,
) {
    controller.toggleReaction(emoji, record)
}
