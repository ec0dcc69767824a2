/*
 * Deletes the selected batch of messages and then shows one status message that describes how many
 * succeeded.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.State
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun runBatchDelete(
    appState: WhiteNoiseAppState,
    selectedSelections: State<List<BatchMessageSelection>>,
    controller: ConversationController,
) {
    // executeBatchDelete runs each selection through two callbacks: a delete counts as failed when
    // the conversation can no longer send, and a hide reports false instead of throwing.
    val result = executeBatchDelete(
        selectedSelections.value,
        deleteMessage = { record -> deleteMessageIfSendable(controller, record) },
        hideMessage = { messageId -> hideMessageSafely(controller, messageId) },
    )
    // Branch order matters: if nothing was attempted, 0 == 0 matches first and reports completion,
    // while 3 of 5 succeeding falls through to the partial message.
    when {
        result.succeeded == result.attempted ->
            appState.present(R.string.batch_delete_complete)
        result.succeeded == 0 ->
            appState.present(R.string.batch_delete_failed, isError = true)
        else ->
            appState.present(R.string.batch_delete_partial, isError = true)
    }
}
