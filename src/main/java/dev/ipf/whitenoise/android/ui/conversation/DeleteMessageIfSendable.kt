package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.state.ConversationController

// Counts as a failure when the conversation no longer allows sending.
internal suspend fun deleteMessageIfSendable(
    controller: ConversationController,
    record: AppMessageRecordFfi,
): Boolean =
    controller.canSendMessages &&
        controller.deleteMessage(record, confirmed = false)
