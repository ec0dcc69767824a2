/*
 * Packages closing from customize to the reaction sheet as a no-argument function object that
 * holds the customize-reactions open state.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState

internal class CloseCustomizeToReactionSheetAction(
    private val customizeReactionsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeCustomizeToReactionSheet(customizeReactionsOpen)
    }
}
