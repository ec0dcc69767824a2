/*
 * Function object that records a chosen reaction emoji by passing it to recordReactionEmoji, along
 * with the captured scope, write mutex, context and recent-emoji list state.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class RecordEmojiCallback(
    private val scope: CoroutineScope,
    private val recentEmojiWriteMutex: Mutex,
    private val context: Context,
    private val recentReactionEmojis: MutableState<List<String>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        recordReactionEmoji(scope, recentEmojiWriteMutex, context, recentReactionEmojis, it)
    }
}
