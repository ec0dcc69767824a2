/*
 * Function object that takes an edited quick reaction emoji list and hands it to
 * saveQuickReactionEmojis, together with the captured scope, touched flag, context and current
 * emoji state.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SaveQuickReactionEmojisCallback(
    private val scope: CoroutineScope,
    private val quickReactionEmojisTouched: MutableState<Boolean>,
    private val context: Context,
    private val quickReactionEmojis: MutableState<List<String>>,
) : (List<String>) -> Unit {
    override fun invoke(it: List<String>) {
        saveQuickReactionEmojis(scope, quickReactionEmojisTouched, context, quickReactionEmojis, it)
    }
}
