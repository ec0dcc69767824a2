package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

// Layout callback of the plain-text body: keeps the last line layout and feeds the selection tracker.
private fun onPlainTextLayout(
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<Any, TextLayoutResult>,
    plainTextLayoutKey: Any,
    result: TextLayoutResult,
) {
    // The tracker gets the result before the report call, which receives the tracker and the key,
    // so it can act on this layout.
    lastLineLayoutState.value = result
    plainTextLayoutTracker.layoutResult = result
    reportPlainTextLayoutIfReady(textSelectionMode, plainTextLayoutTracker, selectableTextLayouts, plainTextLayoutKey)
}

// Same as onPlainTextLayout, but also remembers the full body layout.
private fun onPlainTextBodyLayout(
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<Any, TextLayoutResult>,
    plainTextLayoutKey: Any,
    result: TextLayoutResult,
) {
    lastLineLayoutState.value = result
    // Unlike onPlainTextLayout, this body layout is also kept as the full layout.
    bodyFullLayoutState.value = result
    plainTextLayoutTracker.layoutResult = result
    reportPlainTextLayoutIfReady(textSelectionMode, plainTextLayoutTracker, selectableTextLayouts, plainTextLayoutKey)
}

// In text selection mode the body is wrapped in a selection container that copies through the given clipboard.
@Composable
private fun SelectableMessageBody(
    textSelectionMode: Boolean,
    textSelectionClipboard: Clipboard,
    messageBody: @Composable () -> Unit,
    messageTextSelectionState: SelectionState,
) {
    if (textSelectionMode) {
        // The clipboard is swapped only inside selection mode, so copies from the container go
        // through textSelectionClipboard and other content keeps the ambient one.
        CompositionLocalProvider(LocalClipboard provides textSelectionClipboard) {
            SelectionContainer(messageTextSelectionState) {
                messageBody()
            }
        }
    } else {
        messageBody()
    }
}

// Clickable "read more" label that expands the message into the full view.
@Composable
private fun ReadMoreLabel(
    readMoreStyle: SpanStyle,
    readMoreLabel: String,
    expandedFullViewState: MutableState<Boolean>,
) {
    Text(
        text = readMoreLabel,
        modifier = Modifier.clickable(
            onClickLabel = readMoreLabel,
            role = Role.Button,
            onClick = { expandedFullViewState.value = true },
        ),
        color = readMoreStyle.color,
        fontWeight = readMoreStyle.fontWeight,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun retrySend(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    // The retry runs through launchMutation, so this returns before the message is resent.
    appState.launchMutation {
        controller.retryMessage(item)
    }
}

// Sender name above the message: tap opens the profile, long press opens the action menu.
@Composable
private fun SenderName(
    showSenderAvatar: Boolean,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
    customBubbleColorActive: Boolean,
    bubbleContentColor: Color,
    colorScheme: ColorScheme,
    textSelectionMode: Boolean,
    deleted: Boolean,
    selectionMode: Boolean,
    longPressWindowPositionState: MutableState<Offset?>,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowYState: MutableState<Float?>,
    insideBubble: Boolean,
) {
    // Nothing is drawn when the avatar is hidden.
    if (showSenderAvatar) {
        Text(
            text = appState.displayName(record.sender),
            modifier = Modifier.combinedClickable(
                enabled = !textSelectionMode,
                onLongClick = {
                    onSenderNameLongClick(
                        deleted,
                        selectionMode,
                        textSelectionMode,
                        onActionMenuOpenChange,
                        longPressWindowPositionState,
                        longPressWindowYState,
                    )
                },
                onClick = { openSenderProfile(appState, record) },
            ),
            color = if (insideBubble && customBubbleColorActive) bubbleContentColor
            else colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

private fun openSenderProfile(appState: WhiteNoiseAppState, record: AppMessageRecordFfi) {
    // The profile is looked up by the npub derived from the sender.
    appState.presentProfile(appState.npub(record.sender))
}

// Opens the action menu without a fixed window anchor.
private fun onSenderNameLongClick(
    deleted: Boolean,
    selectionMode: Boolean,
    textSelectionMode: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowPositionState: MutableState<Offset?>,
    longPressWindowYState: MutableState<Float?>,
) {
    // Deleted messages and either selection mode never open the menu, so a long press there does
    // nothing.
    if (!deleted && !selectionMode && !textSelectionMode) {
        // Both anchors are cleared so the menu does not open at a stale point left by an earlier
        // long press on the bubble.
        longPressWindowPositionState.value = null
        longPressWindowYState.value = null
        onActionMenuOpenChange(true)
    }
}

private fun onHideForMe(
    onActionMenuOpenChange: (Boolean) -> Unit,
    controller: ConversationController,
    record: AppMessageRecordFfi,
) {
    // The menu closes before the message is hidden.
    onActionMenuOpenChange(false)
    controller.hideMessageForMe(record.messageIdHex)
}

private fun onExpandedHideForMe(
    readOnly: Boolean,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    expandedFullViewState: MutableState<Boolean>,
) {
    // Read-only conversations ignore the request; otherwise the full view closes before the
    // message is hidden.
    if (!readOnly) {
        expandedFullViewState.value = false
        controller.hideMessageForMe(record.messageIdHex)
    }
}

private fun onExpandedDeleteForEveryone(
    canUseExpandedComposer: Boolean,
    canDeleteForEveryone: Boolean,
    expandedFullViewState: MutableState<Boolean>,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpenState: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // Both flags must hold; requestDeleteForEveryone still receives canDeleteForEveryone, mine and
    // the moderator confirmation state.
    if (canUseExpandedComposer && canDeleteForEveryone) {
        // The full view closes before the request, whatever the request then does.
        expandedFullViewState.value = false
        requestDeleteForEveryone(
            canDeleteForEveryone,
            mine,
            controller,
            moderatorDeleteConfirmationOpenState,
            appState,
            record,
        )
    }
}
