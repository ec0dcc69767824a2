package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.TimelineProjector
import dev.ipf.whitenoise.android.state.BubbleSide
import dev.ipf.whitenoise.android.state.BubbleTheme
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.canDeleteMessageForEveryone
import dev.ipf.whitenoise.android.ui.MarkdownLinkTextLayout
import dev.ipf.whitenoise.android.ui.documentMentionsAccount
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState

@Composable
fun MessageBubble(
    item: TimelineMessage,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    composerTextState: ComposerTextState,
    highlighted: Boolean,
    selectionMode: Boolean,
    textSelectionMode: Boolean,
    onTextSelectionModeChange: (Boolean) -> Unit,
    onTextSelectionBoundsChange: (Rect?) -> Unit,
    batchSelectable: Boolean,
    selected: Boolean,
    onToggleSelection: () -> Unit,
    /** Quick reaction chips offered on the message. */
    quickReactionEmojis: List<String>,
    /** True while the row's action menu is open. */
    isActionMenuOpen: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    onReactionEmojiPicked: (String) -> Unit,
    onQuickReactionsSave: (List<String>) -> Unit,
    onQuickReactionsReset: () -> Unit,
    onReplyPreviewClick: (TimelineMessage) -> Unit,
    composerGate: ComposerGate,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    collapseLongMessages: Boolean = true,
    readOnly: Boolean = false,
) {
    val record = item.record
    val mine = controller.isMessageMine(record)
    // Either source is enough to mark the row deleted: the projection, or the controller's set of
    // deleted ids.
    val deleted = item.projected?.deleted == true || MessageProjector.isDeleted(record.messageIdHex, controller.deletedMessageIds)
    val canDeleteForEveryone = canDeleteMessageForEveryone(
        allowsMessageMutations = !readOnly,
        mine = mine,
        isSelfAdmin = controller.isSelfAdmin(),
        messageIdHex = record.messageIdHex,
        deleted = deleted,
    )
    // Deletion takes precedence, so a deleted row is never also treated as invalidated.
    val invalidated = !deleted && item.projected?.invalidationStatus != null
    // The bubble theme comes from both the app theme mode and the system dark setting.
    val bubbleTheme = BubbleTheme.resolve(appState.themeMode, isSystemInDarkTheme())
    val bubbleSide = if (mine) BubbleSide.Mine else BubbleSide.Other
    // The custom color is looked up per theme, per side and per group.
    val customBubbleArgb = appState.effectiveBubbleColorArgb(bubbleTheme, bubbleSide, controller.group.groupIdHex)
    val colorScheme = MaterialTheme.colorScheme
    // This follows the precedence in messageBubblePresentation. The custom color counts as active
    // only when it is actually applied.
    val customBubbleColorActive = customBubbleArgb != null && !deleted && !invalidated
    val bubblePresentation = messageBubblePresentation(invalidated, deleted, mine, customBubbleArgb)
    val bubbleContentColor = colorFromArgb(bubblePresentation.contentArgb)
    val selfAccountIdHex = appState.activeAccount?.accountIdHex
    // The mention scan is skipped for the user's own rows and for deleted or invalidated rows. It
    // reruns only when the tokens or the active account change.
    val mentionedYou = !mine && !deleted && !invalidated && remember(record.contentTokens, selfAccountIdHex) {
        documentMentionsAccount(record.contentTokens, selfAccountIdHex) { bech32 ->
            appState.accountIdHexForMention(bech32)
        }
    }
    val mentionedYouLabel = stringResource(R.string.mentioned_you)
    val scope = rememberCoroutineScope()
    // State keyed on the message id resets when this slot shows a different message.
    val longPressWindowPosition = remember(record.messageIdHex) { mutableStateOf<Offset?>(null) }
    val longPressWindowY = remember { mutableStateOf<Float?>(null) }
    // This is a one-element holder, so updating the row coordinates does not cause recomposition.
    val rowCoordinates = remember(record.messageIdHex) { arrayOfNulls<LayoutCoordinates>(1) }
    // Reply swipe drag offset.
    val swipeDrag = remember(record.messageIdHex) { mutableStateOf(0f) }
    val animatedSwipeOffset by animateFloatAsState(
        targetValue = swipeDrag.value,
        label = "replySwipeOffset",
    )
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The reply threshold sits below the drag cap so a reply can trigger before the bubble stops
    // moving. At density 2.0 the threshold is 128px and the cap is 144px.
    val replySwipeThresholdPx = with(density) { 64.dp.toPx() }
    val maxSwipeOffsetPx = with(density) { 72.dp.toPx() }
    val messageTextCopy = rememberMessageTextCopy()
    val messageTextSelectionState = rememberSelectionState()
    // Each text block registers under its own stable key, so one message can hold several
    // selectable layouts.
    val selectableTextLayouts = remember(record.messageIdHex) { mutableStateMapOf<Any, SelectableTextLayout>() }
    val markdownLinkLayouts = remember(record.messageIdHex) { mutableStateMapOf<Any, MarkdownLinkTextLayout>() }
    val markdownLinkLayoutReporter = remember(record.messageIdHex) {
        { stableKey: Any,
          text: AnnotatedString,
          layout: TextLayoutResult?,
          coordinates: LayoutCoordinates? ->
            if (layout != null && coordinates != null) {
                // An entry is stored only when both layout and coordinates are present. Otherwise
                // the key is removed so no stale layout stays behind.
                markdownLinkLayouts[stableKey] = MarkdownLinkTextLayout(
                    text = text,
                    layout = layout,
                    coordinates = coordinates,
                )
            } else {
                markdownLinkLayouts.remove(stableKey)
            }
            // Without this, the if/else would make the lambda return the removed value, not Unit.
            Unit
        }
    }
    val textSelectionSeeded = remember(record.messageIdHex) { mutableStateOf(false) }
    // Tracks the plain-text body's layout so it can be reported for text selection once
    // its coordinates are known.
    val plainTextLayoutKey = remember(record.messageIdHex) { Any() }
    val plainTextLayoutTracker = remember(record.messageIdHex) { SelectableTextLayoutTracker() }
    // The first copy ends text selection mode.
    val textSelectionClipboard = rememberExitOnCopyClipboard { onTextSelectionModeChange(false) }
    // The reporter is rebuilt when the selection mode changes so the captured flag stays current.
    // Outside selection mode every report removes its entry, which keeps the map empty.
    val selectableTextLayoutReporter = remember(record.messageIdHex, textSelectionMode) {
        { stableKey: Any,
          layout: TextLayoutResult?,
          coordinates: LayoutCoordinates? ->
            if (textSelectionMode && layout != null && coordinates != null) {
                selectableTextLayouts[stableKey] = SelectableTextLayout(
                    stableKey = stableKey,
                    layout = layout,
                    coordinates = coordinates,
                )
            } else {
                selectableTextLayouts.remove(stableKey)
            }
            Unit
        }
    }
    // A fresh list is made on each composition so the effect below restarts whenever a text layout
    // is added or removed. The map object itself would compare equal and never restart it.
    val selectableTextLayoutSnapshot = selectableTextLayouts.values.toList()
    LaunchedEffect(textSelectionMode, selectableTextLayoutSnapshot, longPressWindowPosition.value) {
        // Seeding runs once per selection session. It also waits until at least one layout exists,
        // because there is nothing to select before that.
        if (!textSelectionMode || textSelectionSeeded.value || selectableTextLayoutSnapshot.isEmpty()) return@LaunchedEffect
        // Waits one frame so that layouts reported in the same frame reach the map before the seed
        // range is picked. The range is read from the live map, not the snapshot.
        withFrameNanos { }
        textSelectionSeedRange(
            layouts = selectableTextLayouts.values,
            longPressWindowPosition = longPressWindowPosition.value,
        )?.let { range ->
            messageTextSelectionState.select(range)
            // The seeded flag is set only when a range was found. A null range leaves it false, so
            // the next layout change or long-press position tries again.
            textSelectionSeeded.value = true
        }
    }
    // Leaving selection mode drops all layouts and the seed flag so the next long press seeds a
    // new range. Clearing the bounds to null tells the parent that no selection area remains.
    LaunchedEffect(textSelectionMode) {
        if (!textSelectionMode) {
            selectableTextLayouts.clear()
            textSelectionSeeded.value = false
            onTextSelectionBoundsChange(null)
        }
    }
    // The plain-text layout is tracked only in selection mode. Its coordinates are recorded first,
    // then a report is attempted.
    val plainTextSelectionModifier = if (textSelectionMode) {
        Modifier.onGloballyPositioned(
            remember(plainTextLayoutTracker, textSelectionMode, selectableTextLayouts, plainTextLayoutKey) {
                { coordinates: LayoutCoordinates ->
                    plainTextLayoutTracker.setCoordinates(coordinates)
                    reportPlainTextLayoutIfReady(
                        enabled = textSelectionMode,
                        tracker = plainTextLayoutTracker,
                        layouts = selectableTextLayouts,
                        key = plainTextLayoutKey,
                    )
                }
            },
        )
    } else {
        Modifier
    }
    // While selecting, the bounds are reported in window coordinates on every global position
    // change.
    val textSelectionBoundsModifier = if (textSelectionMode) {
        Modifier.onGloballyPositioned(
            remember(onTextSelectionBoundsChange) {
                { coordinates: LayoutCoordinates ->
                    onTextSelectionBoundsChange(coordinates.boundsInWindow())
                }
            },
        )
    } else {
        Modifier
    }
    val deletedBodyText = stringResource(R.string.message_deleted)
    val messageActionsLabel = stringResource(R.string.message_actions)
    val invalidatedBodyText = stringResource(R.string.message_invalidated)
    // Edit state for this message, when edits are present.
    val editState = controller.editsByTarget[record.messageIdHex]
    // Body precedence is deleted, then invalidated, then latest edit, then projected body, then
    // raw record.
    val displayedBody = remember(
        item, deleted, invalidated, messageTextCopy, deletedBodyText, invalidatedBodyText, editState,
    ) {
        when {
            deleted -> deletedBodyText
            invalidated -> invalidatedBodyText
            // Edits replace the body only for records whose kind is 9UL. Any other kind ignores
            // editState.
            editState != null && record.kind == 9UL -> editState.latestText
            else -> item.projected?.let {
                // The projected path substitutes the localized deleted text into the copy before
                // formatting.
                TimelineProjector.displayBody(it, messageTextCopy.copy(deletedBody = deletedBodyText))
            }
                ?: MessageProjector.displayBody(record, messageTextCopy)
        }
    }
    // Text offered for forwarding; null for deleted or invalidated rows.
    val forwardBody = remember(record, editState, deleted, invalidated) {
        if (deleted || invalidated) {
            null
        } else {
            // Forwarding uses the latest edit under the same kind rule as the displayed body.
            MessageProjector.forwardableText(record, editState?.latestText.takeIf { editState != null && record.kind == 9UL })
        }
    }
    val showSenderAvatar = GroupProjector.shouldShowTranscriptSenderAvatar(
        memberCount = controller.members.size,
        mine = mine,
    )
    messageBubbleTimestampColor(invalidated, mine, deleted)
    val emojiPickerOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val expandedFullView = remember(record.messageIdHex) { mutableStateOf(false) }
    val infoSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val forwardSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val editHistoryOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val reactionSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val customizeReactionsOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val restoreReactionPickerExpanded = remember(record.messageIdHex) { mutableStateOf(false) }
    val moderatorDeleteConfirmationOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    // A deleted row closes its action menu, text selection and reaction pickers.
    LaunchedEffect(deleted) {
        if (deleted) {
            onActionMenuOpenChange(false)
            onTextSelectionModeChange(false)
            emojiPickerOpen.value = false
            reactionSheetOpen.value = false
        }
    }
    // The confirmation closes as soon as any input turns delete-for-everyone off, for example a
    // lost admin role or a deletion.
    LaunchedEffect(canDeleteForEveryone) {
        if (!canDeleteForEveryone) moderatorDeleteConfirmationOpen.value = false
    }
    // Entering batch selection closes the action menu, text selection and open sheets.
    LaunchedEffect(selectionMode) {
        if (selectionMode) {
            onActionMenuOpenChange(false)
            onTextSelectionModeChange(false)
            forwardSheetOpen.value = false
            infoSheetOpen.value = false
            moderatorDeleteConfirmationOpen.value = false
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        MessageBubbleContent(
            showSenderAvatar = showSenderAvatar,
            deleted = deleted,
            readOnly = readOnly,
            selectionMode = selectionMode,
            textSelectionMode = textSelectionMode,
            record = record,
            replySwipeThresholdPx = replySwipeThresholdPx,
            maxSwipeOffsetPx = maxSwipeOffsetPx,
            swipeDrag = swipeDrag,
            controller = controller,
            onActionMenuOpenChange = onActionMenuOpenChange,
            rowCoordinates = rowCoordinates,
            markdownLinkLayouts = markdownLinkLayouts,
            haptics = haptics,
            clipboard = clipboard,
            appState = appState,
            longPressWindowPosition = longPressWindowPosition,
            messageActionsLabel = messageActionsLabel,
            mine = mine,
            selected = selected,
            batchSelectable = batchSelectable,
            onToggleSelection = onToggleSelection,
            longPressWindowY = longPressWindowY,
            item = item,
            messageTextCopy = messageTextCopy,
            invalidated = invalidated,
            editState = editState,
            displayedBody = displayedBody,
            bubbleContentColor = bubbleContentColor,
            colorScheme = colorScheme,
            onTextSelectionModeChange = onTextSelectionModeChange,
            collapseLongMessages = collapseLongMessages,
            animatedSwipeOffset = animatedSwipeOffset,
            textSelectionBoundsModifier = textSelectionBoundsModifier,
            bubblePresentation = bubblePresentation,
            highlighted = highlighted,
            mentionedYou = mentionedYou,
            mentionedYouLabel = mentionedYouLabel,
            isActionMenuOpen = isActionMenuOpen,
            forwardBody = forwardBody,
            canDeleteForEveryone = canDeleteForEveryone,
            quickReactionEmojis = quickReactionEmojis,
            onReactionEmojiPicked = onReactionEmojiPicked,
            emojiPickerOpen = emojiPickerOpen,
            forwardSheetOpen = forwardSheetOpen,
            selectableTextLayouts = selectableTextLayouts,
            textSelectionSeeded = textSelectionSeeded,
            infoSheetOpen = infoSheetOpen,
            moderatorDeleteConfirmationOpen = moderatorDeleteConfirmationOpen,
            composerGate = composerGate,
            expandedFullView = expandedFullView,
            restoreReactionPickerExpanded = restoreReactionPickerExpanded,
            customizeReactionsOpen = customizeReactionsOpen,
            onQuickReactionsSave = onQuickReactionsSave,
            onQuickReactionsReset = onQuickReactionsReset,
            editHistoryOpen = editHistoryOpen,
            reactionSheetOpen = reactionSheetOpen,
            density = density,
            plainTextSelectionModifier = plainTextSelectionModifier,
            plainTextLayoutTracker = plainTextLayoutTracker,
            plainTextLayoutKey = plainTextLayoutKey,
            customBubbleColorActive = customBubbleColorActive,
            selectableTextLayoutReporter = selectableTextLayoutReporter,
            markdownLinkLayoutReporter = markdownLinkLayoutReporter,
            textSelectionClipboard = textSelectionClipboard,
            messageTextSelectionState = messageTextSelectionState,
            onReplyPreviewClick = onReplyPreviewClick,
            inviteMutationInFlight = inviteMutationInFlight,
            onJoinInvite = onJoinInvite,
            onDeclineInvite = onDeclineInvite,
            mentionCandidates = mentionCandidates,
            mentionPickerEnabled = mentionPickerEnabled,
            composerTextState = composerTextState,
        )
    }
}

@Composable
internal fun messageBubbleTimestampColor(
    invalidated: Boolean,
    mine: Boolean,
    deleted: Boolean,
): Color = if (deleted) {
    MaterialTheme.colorScheme.onSurfaceVariant
} else if (invalidated) {
    // Invalidated timestamps use the invalidated content color at 82% alpha.
    MessageInvalidatedColors.OnInvalidatedContainer.copy(alpha = 0.82f)
} else if (mine) {
    MaterialTheme.colorScheme.onSurfaceVariant
} else {
    MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Picks the bubble container and content colors for one message. Precedence: deleted >
 * invalidated > custom bubble color > default palette.
 */
@Composable
private fun messageBubblePresentation(
    invalidated: Boolean,
    deleted: Boolean,
    mine: Boolean,
    customBubbleArgb: Long?,
): BubblePresentation = when {
    // Deleted rows ignore side and custom color and always use the deleted palette.
    deleted -> BubblePresentation(
        containerArgb = MessageDeletedContainerArgb,
        contentArgb = MessageDeletedContentArgb,
    )

    invalidated -> BubblePresentation(
        containerArgb = MessageInvalidatedColors.InvalidatedContainerArgb,
        contentArgb = MessageInvalidatedColors.OnInvalidatedContainerArgb,
    )

    // Custom colors are darkened toward black for the container and lightened toward white for the
    // content, using the same side-specific fraction.
    customBubbleArgb != null -> {
        val blend = if (mine) CustomBubbleMineBlend else CustomBubbleTheirsBlend
        BubblePresentation(
            containerArgb = lerpArgb(customBubbleArgb, 0xFF000000, blend),
            contentArgb = lerpArgb(customBubbleArgb, 0xFFFFFFFF, blend),
        )
    }

    mine -> BubblePresentation(
        containerArgb = MessageOutboundContainerArgb,
        contentArgb = MessageDeletedContentArgb,
    )

    else -> BubblePresentation(
        containerArgb = defaultMessageBubbleContainerArgb(ThemeMode.System, false),
        contentArgb = MessageDeletedContentArgb,
    )
}
