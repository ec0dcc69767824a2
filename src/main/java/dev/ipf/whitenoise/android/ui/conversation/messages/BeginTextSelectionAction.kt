/*
 * Packages the inputs for starting text selection into a no-argument callback, so it can be passed
 * wherever a () -> Unit is expected. Invoking it hands the layout map, both mode callbacks and the
 * seeded flag, unchanged, to beginTextSelection.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class BeginTextSelectionAction(
    private val selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
    private val onTextSelectionModeChange: (Boolean) -> Unit,
    private val textSelectionSeeded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        beginTextSelection(
            selectableTextLayouts = selectableTextLayouts,
            onActionMenuOpenChange = onActionMenuOpenChange,
            onTextSelectionModeChange = onTextSelectionModeChange,
            textSelectionSeeded = textSelectionSeeded,
        )
    }
}
