package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.ConversationSummaryFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

@Composable
fun MessageBubble(
    record: AppMessageRecordFfi,
    conversation: ConversationSummaryFfi,
    perspective: MessagePerspective,
    recentEmojis: List<String>,
    readOnly: Boolean,
    highlighted: Boolean,
    focusMessageId: String?,
    onFocusMessageConsumed: (String) -> Unit,
    editSave: EditSave?,
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    canDeleteForEveryone: Boolean,
    actionMenuOpen: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    onReactionEmojiPicked: (String) -> Unit,
    selectable: Boolean,
    textSelectionMode: Boolean,
    onTextSelectionModeChange: (Boolean) -> Unit,
    selectableText: Boolean,
    onBeginEdit: (String) -> Unit,
) {
    var longPressWindowPosition by remember { mutableStateOf<Offset?>(null) }
    var longPressWindowY by remember { mutableStateOf<Float?>(null) }
    var emojiPickerOpen by remember { mutableStateOf(false) }
    var expandedFullView by remember { mutableStateOf(false) }
    var infoSheetOpen by remember { mutableStateOf(false) }
    var forwardSheetOpen by remember { mutableStateOf(false) }
    var editHistoryOpen by remember { mutableStateOf(false) }
    var reactionSheetOpen by remember { mutableStateOf(false) }
    var customizeReactionsOpen by remember { mutableStateOf(false) }
    var restoreReactionPickerExpanded by remember { mutableStateOf(false) }
    var moderatorDeleteConfirmationOpen by remember { mutableStateOf(false) }
    var swipeDrag by remember { mutableStateOf(0f) }
    // Follows swipeDrag, so resetting the drag to 0 animates the bubble back instead of snapping
    // it.
    val animatedSwipeOffset by animateFloatAsState(swipeDrag, label = "swipe")
    var textSelectionSeeded by remember { mutableStateOf(false) }
    val plainTextLayoutTracker = remember { SelectableTextLayoutTracker() }

    // Registers the plain text layout for selection once both its layout and coordinates are known.
    fun reportPlainTextLayoutIfReady() {
        // Nothing is registered outside selection mode. If only the layout or only the coordinates
        // have arrived, this returns and the later report completes the registration.
        if (!textSelectionMode) return
        val layoutResult = plainTextLayoutTracker.layoutResult ?: return
        val coordinates = plainTextLayoutTracker.coordinates ?: return
        selectableTextLayouts[plainTextLayoutKey] =
            SelectableTextLayout(plainTextLayoutKey, layoutResult, coordinates)
    }

    fun beginReply() {
        // In read-only mode the menu is left open and no reply target is set.
        if (readOnly) return
        controller.setReplyingTo(record)
        onActionMenuOpenChange(false)
    }

    fun openInfoSheet() {
        onActionMenuOpenChange(false); infoSheetOpen = true
    }

    fun launchConfirmedDeleteForEveryone() {
        appState.launchMutation { controller.deleteMessage(record) }
    }

    fun requestDeleteForEveryone() {
        if (!canDeleteForEveryone) return
        // Confirmation is shown only when requiresModeratorDeleteConfirmation says so for this
        // authorship and admin status; otherwise the delete starts at once.
        if (requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin())) {
            moderatorDeleteConfirmationOpen = true
        } else {
            launchConfirmedDeleteForEveryone()
        }
    }

    fun reactWithEmoji(emoji: String) {
        // Deleted or read-only messages take no reactions. The picked emoji is reported before the
        // toggle runs, whatever its result.
        if (deleted || readOnly) return
        onReactionEmojiPicked(emoji)
        appState.launchMutation { controller.toggleReaction(emoji, record) }
    }

    fun copyMessageText() {
        clipboard.setText(AnnotatedString(displayedBody))
        appState.present(R.string.copied)
        onActionMenuOpenChange(false)
    }

    fun copyMarkdownLink(url: String) {
        clipboard.setText(AnnotatedString(url))
        appState.present(R.string.copied)
        onActionMenuOpenChange(false)
    }

    fun beginTextSelection() {
        // Drops layouts left from an earlier selection session, and clearing the seeded flag lets
        // the new session seed its selection again.
        selectableTextLayouts.clear()
        textSelectionSeeded = false
        onActionMenuOpenChange(false)
        onTextSelectionModeChange(true)
    }

    fun beginForward() {
        // Without a forwardable body, the action menu stays open and no sheet appears.
        if (forwardBody == null) return
        onActionMenuOpenChange(false)
        forwardSheetOpen = true
    }

}
