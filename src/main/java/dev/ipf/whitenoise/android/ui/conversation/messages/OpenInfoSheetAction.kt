/*
 * Bundles the menu-open callback and the info sheet state into a no-argument callback that
 * forwards both to openInfoSheet when invoked.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState

internal class OpenInfoSheetAction(
    private val onActionMenuOpenChange: (Boolean) -> Unit,
    private val infoSheetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openInfoSheet(
            onActionMenuOpenChange = onActionMenuOpenChange,
            infoSheetOpen = infoSheetOpen,
        )
    }
}
