/*
 * Zero-argument callback that resets the quick reaction emojis through resetQuickReactionEmojis
 * with the captured scope, touched flag, context and emoji list state, so it fits a () -> Unit
 * slot.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResetQuickReactionEmojisCallback(
    private val scope: CoroutineScope,
    private val quickReactionEmojisTouched: MutableState<Boolean>,
    private val context: Context,
    private val quickReactionEmojis: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        resetQuickReactionEmojis(scope, quickReactionEmojisTouched, context, quickReactionEmojis)
    }
}
