/*
 * Detects long presses on a message row and chooses between copying a pressed markdown link and
 * opening the message action menu. For each gesture it waits for the first pointer down, even if
 * another handler already consumed it, and then for a long press. A cancelled press ends that
 * gesture with no effect. The press position is converted to window coordinates using the row's
 * recorded layout coordinates, and both the link lookup and the menu state use that window
 * position.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.ClipboardManager

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.MarkdownLinkTextLayout
import dev.ipf.whitenoise.android.ui.markdownLinkDestinationAt

internal class LongPressHandler(
    private val rowCoordinates: Array<LayoutCoordinates?>,
    private val markdownLinkLayouts: SnapshotStateMap<Any, MarkdownLinkTextLayout>,
    private val haptics: HapticFeedback,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
    private val clipboard: ClipboardManager,
    private val appState: WhiteNoiseAppState,
    private val longPressWindowPosition: MutableState<Offset?>,
    private val longPressWindowY: MutableState<Float?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // awaitLongPressOrCancellation returns null when the pointer lifts or moves away
            // before the long-press timeout, so nothing fires.
            val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
            longPress.consume()
            // Slot 0 holds the row's coordinates. If none are recorded yet, the press is still
            // consumed, but no haptics or action follow.
            val coordinates = rowCoordinates[0] ?: return@awaitEachGesture
            val windowPosition = messageBubbleLongPressPositionInWindow(coordinates, longPress.position)
            val linkDestination = markdownLinkLayouts.values.markdownLinkDestinationAt(windowPosition)
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // A press on a link copies its destination instead of opening the menu; the haptic
            // feedback above fires in both cases.
            if (linkDestination != null) {
                copyMarkdownLink(clipboard, appState, onActionMenuOpenChange, linkDestination)
            } else {
                // The window position and its Y value are both stored before the menu is told to
                // open.
                longPressWindowPosition.value = windowPosition
                longPressWindowY.value = windowPosition.y
                onActionMenuOpenChange(true)
            }
        }
    }
}
