package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.AppMessageRecordFfi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One message picked in batch mode. [deleteForEveryone] is true when it may be deleted for
 * everyone (own message, or an admin's pick); otherwise it is only hidden for this user.
 */
data class BatchMessageSelection(
    val record: AppMessageRecordFfi,
    val mine: Boolean,
    val deleteForEveryone: Boolean,
)

/** How a batch delete went: how many messages were tried and how many went through. */
data class BatchDeleteResult(
    val attempted: Int,
    val succeeded: Int,
)

/**
 * Deletes each selected message for everyone where it may be, else hides it for this user, one
 * after the other; a failure does not stop the rest.
 */
internal suspend fun executeBatchDelete(
    selections: List<BatchMessageSelection>,
    deleteMessage: suspend (AppMessageRecordFfi) -> Boolean,
    hideMessage: (String) -> Boolean,
): BatchDeleteResult {
    var succeeded = 0
    for (selection in selections) {
        val ok = if (selection.deleteForEveryone) {
            runCatching { deleteMessage(selection.record) }.getOrDefault(false)
        } else {
            hideMessage(selection.record.messageIdHex)
        }
        if (ok) succeeded++
    }
    return BatchDeleteResult(attempted = selections.size, succeeded = succeeded)
}

// Launchers of the emoji-preference seams: they run the preference write off the main thread and
// publish the new list into the screen's state.

/** Records a picked reaction emoji as most recent; writes are serialized by [mutex]. */
internal fun recordReactionEmoji(
    scope: CoroutineScope,
    mutex: Mutex,
    context: Context,
    recentReactionEmojis: MutableState<List<String>>,
    emoji: String,
) {
    scope.launch {
        val updated = mutex.withLock { withContext(Dispatchers.IO) { recordReactionEmoji(context, emoji) } }
        recentReactionEmojis.value = updated
    }
}

/** Saves the customized quick-reaction row; [touched] stops the initial load from overwriting it. */
internal fun saveQuickReactionEmojis(
    scope: CoroutineScope,
    touched: MutableState<Boolean>,
    context: Context,
    quickReactionEmojis: MutableState<List<String>>,
    choices: List<String>,
) {
    touched.value = true
    scope.launch {
        quickReactionEmojis.value = withContext(Dispatchers.IO) { saveQuickReactionEmojis(context, choices) }
    }
}

/** Goes back to the default quick-reaction row. */
internal fun resetQuickReactionEmojis(
    scope: CoroutineScope,
    touched: MutableState<Boolean>,
    context: Context,
    quickReactionEmojis: MutableState<List<String>>,
) {
    touched.value = true
    scope.launch {
        quickReactionEmojis.value = withContext(Dispatchers.IO) { resetQuickReactionEmojis(context) }
    }
}
