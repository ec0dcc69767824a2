/*
 * Wraps the reply-start step as a no-argument function object, so a click handler can call it with
 * the captured read-only flag, controller, record and menu callback.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.state.ConversationController

internal class BeginReplyAction(
    private val readOnly: Boolean,
    private val controller: ConversationController,
    private val record: AppMessageRecordFfi,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        beginReply(readOnly, controller, record, onActionMenuOpenChange)
    }
}
