/*
 * Renders one conversation message as a timeline row: sender avatar, a themed bubble holding reply
 * preview, attachments and text, and the action menu, full-screen view, sheets, dialogs and
 * reaction chip attached to it. MessageBubble works out the row's state (mine, deleted,
 * invalidated, mentioned, displayed and forwardable text, custom colour) and keeps per-message UI
 * flags in state keyed by the message id. It passes all of this to MessageBubbleContent, which
 * lays out the row and wires gestures and menu entries to the small action helpers.
 * MessageBubbleColumnContent and MessageBubbleBody draw the body and collapse long text behind a
 * read-more label. They also write text layouts back into shared state, so the footer can sit
 * beside the last line and text selection can be seeded. Effects close the menu, text selection
 * and sheets when the row is deleted or batch selection starts, and the gestures are turned off
 * while either selection mode is on.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import android.content.Intent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.core.TimelineProjector
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.BubbleSide
import dev.ipf.whitenoise.android.state.BubbleTheme
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.canDeleteMessageForEveryone
import dev.ipf.whitenoise.android.ui.MarkdownLinkTextLayout
import dev.ipf.whitenoise.android.ui.MarkdownMessageBody
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.InvitePreviewActionBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiPickerSheet
import dev.ipf.whitenoise.android.ui.conversation.composer.RemovedMemberComposerNotice
import dev.ipf.whitenoise.android.ui.conversation.reactions.CustomizeReactionsDialog
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionDetailsSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionSummaryChip
import dev.ipf.whitenoise.android.ui.conversation.replies.ReplyPreviewCard
import dev.ipf.whitenoise.android.ui.conversation.replies.isOwnReplySender
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser
import dev.ipf.whitenoise.android.ui.conversation.share.formatCoordinate
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedContactFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedLocationFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedUserFromText
import dev.ipf.whitenoise.android.ui.documentMentionsAccount
import dev.ipf.whitenoise.android.ui.theme.amoledDirectionalAccentColor
import dev.ipf.whitenoise.android.ui.theme.isAmoledSurfaceTheme
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Picks the colour of the timestamp and status footer. The cases are checked in order, so an
 * invalidated message always uses the error-container text colour, even on an AMOLED theme or for
 * the user's own message.
 */
@Composable
fun messageBubbleTimestampColor(
    invalidated: Boolean,
    mine: Boolean,
    deleted: Boolean,
): Color {
    val colors = MaterialTheme.colorScheme
    // Non-null only when amoledDirectionalAccentColor supplies an accent for this side; it then
    // beats every case below except invalidation.
    val amoledAccent = amoledDirectionalAccentColor(mine)
    return when {
        invalidated -> colors.onErrorContainer
        amoledAccent != null -> amoledAccent
        // A deleted own message falls through to the neutral surface colour, so its footer matches
        // the other side's styling.
        mine && !deleted -> colors.onPrimaryContainer
        else -> colors.onSurfaceVariant
    }
}

/**
 * Bubble background as a Compose Color, taken from the same presentation that
 * messageBubblePresentation resolves, with no custom colour applied.
 */
@Composable
fun messageBubbleFillColor(
    invalidated: Boolean,
    deleted: Boolean,
    mine: Boolean,
): Color =
    colorFromArgb(messageBubblePresentation(invalidated = invalidated, deleted = deleted, mine = mine).backgroundArgb)

/**
 * Converts the current Material colour scheme into ARGB tokens and lets
 * resolveBubblePresentationArgb choose background, content and mention accent from the flags and
 * the optional custom colour.
 */
@Composable
fun messageBubblePresentation(
    invalidated: Boolean,
    deleted: Boolean,
    mine: Boolean,
    customArgb: Long? = null,
): BubblePresentation {
    val colors = MaterialTheme.colorScheme
    // Each token masks toArgb() with 0xFFFFFFFF because toArgb returns a signed Int, and toLong
    // would sign-extend opaque colours. For example, opaque white is -1 as an Int and becomes
    // 4294967295 (0xFFFFFFFF) after the mask, rather than -1L.
    return resolveBubblePresentationArgb(
        invalidated = invalidated,
        deleted = deleted,
        amoled = isAmoledSurfaceTheme(),
        mine = mine,
        customArgb = customArgb,
        tokens =
            BubblePresentationTokens(
                errorBackgroundArgb = colors.errorContainer.toArgb().toLong() and 0xFFFFFFFFL,
                errorContentArgb = colors.onErrorContainer.toArgb().toLong() and 0xFFFFFFFFL,
                surfaceBackgroundArgb = colors.surfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
                surfaceContentArgb = colors.onSurfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
                mineBackgroundArgb = colors.primaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
                mineContentArgb = colors.onPrimaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
                mentionAccentArgb = colors.primary.toArgb().toLong() and 0xFFFFFFFFL,
            ),
    )
}

/**
 * Returns the bubble outline, or null for none. Highlighting takes priority over everything else,
 * including invalidation, and uses a 2dp tertiary stroke.
 */
@Composable
fun messageBubbleBorder(
    highlighted: Boolean,
    mine: Boolean,
    invalidated: Boolean = false,
): BorderStroke? {
    val amoledAccent = amoledDirectionalAccentColor(mine)
    return when {
        highlighted -> BorderStroke(2.dp, MaterialTheme.colorScheme.tertiary)
        // Invalidated messages drop the AMOLED accent border, so only highlighting can outline
        // them.
        invalidated -> null
        amoledAccent != null -> BorderStroke(2.dp, amoledAccent)
        else -> null
    }
}

/**
 * Draws the rounded bubble surface with the presentation's colours and the border from
 * messageBubbleBorder. When the current user is mentioned, it adds an accent rail and an
 * accessibility description before delegating the inner column to MessageBubbleFrameContent.
 */
@Composable
fun MessageBubbleFrame(
    presentation: BubblePresentation,
    highlighted: Boolean,
    mine: Boolean,
    invalidated: Boolean,
    mentionedSelf: Boolean,
    mentionedYouLabel: String,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // For @-mentions, paint a thin accent rail down one edge and describe
    // the message to screen readers.
    val mentionRailSemantics =
        if (mentionedSelf) {
            // The mention label is attached without merging descendants, so the bubble's own text
            // nodes stay separately readable.
            val semanticsModifier =
                Modifier.semantics(mergeDescendants = false) {
                    this.contentDescription = mentionedYouLabel
                }
            // The draw lambda is remembered per presentation, so the drawBehind modifier keeps the
            // same lambda across recompositions until the accent colour can change.
            val drawRail: DrawScope.() -> Unit =
                remember(presentation) {
                    {
                        // The rail is 3dp wide and inset 4dp from the top, bottom and start. Its
                        // height is the bubble height minus both margins, with the stroke width as
                        // the minimum. At density 1, a 40px bubble gets a 32px rail, and an 8px
                        // bubble gets a 3px rail instead of 0.
                        val stroke = 3.dp.toPx()
                        val margin = 4.dp.toPx()
                        drawRoundRect(
                            color = colorFromArgb(presentation.mentionAccentArgb),
                            topLeft = Offset(margin, margin),
                            size = Size(stroke, (size.height - margin * 2).coerceAtLeast(stroke)),
                            cornerRadius = CornerRadius(stroke / 2f, stroke / 2f),
                        )
                    }
                }
            semanticsModifier.drawBehind(drawRail)
        } else {
            // With no mention, an empty modifier is passed, so the frame content gets neither rail
            // nor extra semantics.
            Modifier
        }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = colorFromArgb(presentation.backgroundArgb),
        contentColor = colorFromArgb(presentation.contentArgb),
        tonalElevation = if (mine) 1.dp else 0.dp,
        shadowElevation = 0.dp,
        border = messageBubbleBorder(highlighted = highlighted, mine = mine, invalidated = invalidated),
    ) {
        MessageBubbleFrameContent(
            mentionRailModifier = mentionRailSemantics,
            contentModifier = contentModifier,
            content = content,
        )
    }
}

/**
 * Plain-text bodies with more than this many laid-out lines are collapsed to their first 18 lines
 * with a read-more label.
 */
private const val MESSAGE_COLLAPSE_LINE_LIMIT = 18

/**
 * Entry point for one timeline row. Remembered state here is mostly keyed by the message id, so
 * when the lazy list reuses the slot for another message, the flags, layouts and swipe offset all
 * start fresh.
 */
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
    // A message counts as deleted if either the projection marks it so or the controller's
    // deleted-id set contains it. This covers deletions that have not yet reached the projection.
    val deleted = item.projected?.deleted == true || MessageProjector.isDeleted(record.messageIdHex, controller.deletedMessageIds)
    // Deleting for everyone is never offered in read-only mode. The remaining checks (ownership,
    // admin rights, id, deletion) happen in canDeleteMessageForEveryone.
    val canDeleteForEveryone = canDeleteMessageForEveryone(
        allowsMessageMutations = !readOnly,
        mine = mine,
        isSelfAdmin = controller.isSelfAdmin(),
        messageIdHex = record.messageIdHex,
        deleted = deleted,
    )
    // Invalidation only applies to rows that are not deleted, so the deleted styling always wins
    // over the error styling.
    val invalidated = !deleted && item.projected?.invalidationStatus != null
    val bubbleTheme = BubbleTheme.resolve(appState.themeMode, isSystemInDarkTheme())
    val bubbleSide = if (mine) BubbleSide.Mine else BubbleSide.Other
    // The custom bubble colour can depend on theme, side and group. It is used for presentation,
    // but customBubbleColorActive is false for deleted or invalidated rows so their tinting rules
    // stay in force.
    val customBubbleArgb = appState.effectiveBubbleColorArgb(bubbleTheme, bubbleSide, controller.group.groupIdHex)
    val colorScheme = MaterialTheme.colorScheme
    val customBubbleColorActive = customBubbleArgb != null && !deleted && !invalidated
    val bubblePresentation = messageBubblePresentation(invalidated, deleted, mine, customBubbleArgb)
    val bubbleContentColor = colorFromArgb(bubblePresentation.contentArgb)
    val selfAccountIdHex = appState.activeAccount?.accountIdHex
    // The mention scan runs only for other people's live messages. It is remembered per token list
    // and active account, and resolves each bech32 mention to an account id through the app state.
    val mentionedYou = !mine && !deleted && !invalidated && remember(record.contentTokens, selfAccountIdHex) {
        documentMentionsAccount(record.contentTokens, selfAccountIdHex) { bech32 ->
            appState.accountIdHexForMention(bech32)
        }
    }
    val mentionedYouLabel = stringResource(R.string.mentioned_you)
    val scope = rememberCoroutineScope()
    // Window position of the last long press. The action menu and text-selection seeding read it,
    // and null means the action was started without a touch point.
    val longPressWindowPosition = remember(record.messageIdHex) { mutableStateOf<Offset?>(null) }
    val longPressWindowY = remember { mutableStateOf<Float?>(null) }
    // A one-slot array instead of Compose state, so updating the row coordinates on every
    // placement never triggers recomposition. The long-press handler reads the latest value from
    // it.
    val rowCoordinates = remember(record.messageIdHex) { arrayOfNulls<LayoutCoordinates>(1) }
    // Reply swipe drag offset.
    val swipeDrag = remember(record.messageIdHex) { mutableStateOf(0f) }
    // Animates the row toward the current drag value, so releasing a swipe that resets the drag to
    // 0 slides the row back instead of snapping.
    val animatedSwipeOffset = animateFloatAsState(
        targetValue = swipeDrag.value,
        label = "replySwipeOffset",
    )
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Swipe distances in pixels, passed to the reply swipe handler: 64dp is the trigger threshold
    // and 72dp the offset cap. At density 2.5, these are 160px and 180px.
    val replySwipeThresholdPx = with(density) { 64.dp.toPx() }
    val maxSwipeOffsetPx = with(density) { 72.dp.toPx() }
    val messageTextCopy = rememberMessageTextCopy()
    val messageTextSelectionState = rememberSelectionState()
    // Both maps are filled from layout callbacks of the body's text pieces, keyed by a stable
    // per-piece key. Because they are snapshot maps, effects and composables reading them update
    // when entries change.
    val selectableTextLayouts = remember(record.messageIdHex) { mutableStateMapOf<Any, SelectableTextLayout>() }
    val markdownLinkLayouts = remember(record.messageIdHex) { mutableStateMapOf<Any, MarkdownLinkTextLayout>() }
    // Stores each Markdown text piece's text, layout and coordinates when both are known, and
    // removes the entry when either goes null. The long-press handler gets this map, so link hits
    // can use current layouts.
    val markdownLinkLayoutReporter = remember(record.messageIdHex) {
        { stableKey: Any,
          text: AnnotatedString,
          layout: TextLayoutResult?,
          coordinates: LayoutCoordinates? ->
            if (layout != null && coordinates != null) {
                markdownLinkLayouts[stableKey] = MarkdownLinkTextLayout(
                    text = text,
                    layoutResult = layout,
                    coordinates = coordinates,
                )
            } else {
                markdownLinkLayouts.remove(stableKey)
            }
            Unit
        }
    }
    // Set once a selection range has been placed for the current text-selection session, so later
    // layout reports do not move the user's selection.
    val textSelectionSeeded = remember(record.messageIdHex) { mutableStateOf(false) }
    // Tracks the plain-text body's layout so it can be reported for text selection once
    // its coordinates are known.
    val plainTextLayoutKey = remember(record.messageIdHex) { Any() }
    val plainTextLayoutTracker = remember(record.messageIdHex) { SelectableTextLayoutTracker() }
    // The first copy ends text selection mode.
    val textSelectionClipboard = rememberExitOnCopyClipboard { onTextSelectionModeChange(false) }
    // Keyed on textSelectionMode, so a new reporter is built when the mode flips. Outside
    // selection mode every report removes its entry, so the map only holds layouts while
    // selecting.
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
    // Copying the values into a list gives the effect below a key that changes whenever a layout
    // is added, replaced or removed.
    val selectableTextLayoutSnapshot = selectableTextLayouts.values.toList()
    // Seeds the initial selection when text selection starts. It runs again on every layout or
    // long-press change until seeding succeeds.
    LaunchedEffect(textSelectionMode, selectableTextLayoutSnapshot, longPressWindowPosition.value) {
        // Nothing to do outside selection mode, after a successful seed, or before any layout has
        // been reported.
        if (!textSelectionMode || textSelectionSeeded.value || selectableTextLayoutSnapshot.isEmpty()) return@LaunchedEffect
        // Waits one frame so the layouts are placed, then reads the live map rather than the
        // snapshot key. If textSelectionSeedRange returns null, the row stays unseeded and tries
        // again on the next key change.
        withFrameNanos { }
        textSelectionSeedRange(
            layouts = selectableTextLayouts.values,
            longPressWindowPosition = longPressWindowPosition.value,
        )?.let { range ->
            messageTextSelectionState.select(range)
            textSelectionSeeded.value = true
        }
    }
    // Leaving text selection clears the collected layouts and seed flag and reports null bounds,
    // so the next session starts from nothing and the parent drops the old selection rectangle.
    LaunchedEffect(textSelectionMode) {
        if (!textSelectionMode) {
            selectableTextLayouts.clear()
            textSelectionSeeded.value = false
            onTextSelectionBoundsChange(null)
        }
    }
    // Only attached in selection mode. It records the plain body's coordinates in the tracker on
    // each placement and reports the layout once reportPlainTextLayoutIfReady has everything it
    // needs.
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
    // Reports the bubble's window bounds on each placement while selecting, so the parent knows
    // where the selection area is. The lambda is remembered per callback to keep the modifier
    // stable.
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
    // Text shown in the bubble, chosen in order: deleted placeholder, invalidated placeholder,
    // latest edit text for kind 9, projected body with the deleted placeholder added to the copy
    // strings, and otherwise the body built from the raw record.
    val displayedBody = remember(
        item, deleted, invalidated, messageTextCopy, deletedBodyText, invalidatedBodyText, editState,
    ) {
        when {
            deleted -> deletedBodyText
            invalidated -> invalidatedBodyText
            editState != null && record.kind == 9UL -> editState.latestText
            else -> item.projected?.let {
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
            MessageProjector.forwardableText(record, editState?.latestText.takeIf { editState != null && record.kind == 9UL })
        }
    }
    // Whether a sender avatar appears next to the bubble depends only on the member count and
    // ownership, which GroupProjector decides.
    val showSenderAvatar = GroupProjector.shouldShowTranscriptSenderAvatar(
        memberCount = controller.members.size,
        mine = mine,
    )
    messageBubbleTimestampColor(invalidated, mine, deleted)
    // Per-message open flags for the emoji picker, full-screen view and each sheet or dialog. They
    // are keyed by message id so a recycled row never opens another message's sheet.
    val emojiPickerOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val expandedFullView = remember(record.messageIdHex) { mutableStateOf(false) }
    val infoSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val forwardSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val editHistoryOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val reactionSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val customizeReactionsOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    // Remembers whether the emoji picker was expanded when the customise dialog was opened, so the
    // picker can reopen in that state.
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
    // Closes a pending moderator-delete confirmation if the right to delete for everyone goes away
    // while the dialog is open.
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

    // BoxWithConstraints supplies maxWidth, which MessageBubbleContent uses to size the bubble
    // column.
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
            mentionedSelf = mentionedYou,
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

// Row actions shared by the bubble, its action menu and the full view. Each closes the action menu
// where the row's state says so.

internal fun beginReply(
    readOnly: Boolean,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    // Starts a reply to this record and closes the action menu. It does nothing in read-only mode,
    // and the menu is then left as it was.
    if (readOnly) return
    controller.setReplyingTo(record)
    onActionMenuOpenChange(false)
}

/**
 * Closes the action menu before opening the info sheet, so both are never shown together.
 */
internal fun openInfoSheet(
    onActionMenuOpenChange: (Boolean) -> Unit,
    infoSheetOpen: MutableState<Boolean>,
) {
    onActionMenuOpenChange(false); infoSheetOpen.value = true
}

/**
 * Runs the deletion through the app's mutation launcher without further checks. Callers must have
 * checked permission and any confirmation first.
 */
internal fun launchConfirmedDeleteForEveryone(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
) {
    appState.launchMutation { controller.deleteMessage(record) }
}

/**
 * Own messages are deleted right away. An admin deleting someone else's message gets the
 * confirmation dialog first, per requiresModeratorDeleteConfirmation. Nothing happens without
 * delete permission.
 */
internal fun requestDeleteForEveryone(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    if (!canDeleteForEveryone) return
    if (requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin())) {
        moderatorDeleteConfirmationOpen.value = true
    } else {
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}

/**
 * Ignored for deleted or read-only rows. Otherwise it reports the chosen emoji to the caller (for
 * recent-emoji handling), then launches the toggle, so picking an emoji the user already reacted
 * with removes it.
 */
internal fun reactWithEmoji(
    deleted: Boolean,
    readOnly: Boolean,
    onReactionEmojiPicked: (String) -> Unit,
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    if (deleted || readOnly) return
    onReactionEmojiPicked(emoji)
    appState.launchMutation { applyReactionToggle(controller, emoji, record) }
}

/**
 * Copies the displayed body, which may be an edit or a placeholder text, confirms with a message
 * and closes the menu.
 */
internal fun copyMessageText(
    clipboard: ClipboardManager,
    displayedBody: String,
    appState: WhiteNoiseAppState,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    clipboard.setText(AnnotatedString(displayedBody))
    appState.present(R.string.copied)
    onActionMenuOpenChange(false)
}

/**
 * Copies a Markdown link target that the body's link action supplies, then confirms and closes the
 * menu like a text copy.
 */
internal fun copyMarkdownLink(
    clipboard: ClipboardManager,
    appState: WhiteNoiseAppState,
    onActionMenuOpenChange: (Boolean) -> Unit,
    url: String,
) {
    clipboard.setText(AnnotatedString(url))
    appState.present(R.string.copied)
    onActionMenuOpenChange(false)
}

/**
 * Clears old layouts and the seed flag before turning selection on, so the seeding effect starts
 * fresh and picks the range from the layouts reported in this session.
 */
internal fun beginTextSelection(
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    onActionMenuOpenChange: (Boolean) -> Unit,
    onTextSelectionModeChange: (Boolean) -> Unit,
    textSelectionSeeded: MutableState<Boolean>,
) {
    selectableTextLayouts.clear()
    textSelectionSeeded.value = false
    onActionMenuOpenChange(false)
    onTextSelectionModeChange(true)
}

/** Removes the user's own [emoji] reaction from [record] (the reactors sheet's tap): the same toggle. */
internal fun removeOwnReaction(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) = addReaction(appState, controller, record, emoji)

/**
 * With no forwardable text (deleted or invalidated rows), the menu stays open and no sheet opens.
 */
internal fun beginForward(
    forwardBody: String?,
    onActionMenuOpenChange: (Boolean) -> Unit,
    forwardSheetOpen: MutableState<Boolean>,
) {
    if (forwardBody == null) return
    onActionMenuOpenChange(false)
    forwardSheetOpen.value = true
}

// Content of the message row: sender avatar, bubble column, action menu,
// full-screen view, sheets and dialogs, and the batch-selection overlay.
@Composable
private fun BoxWithConstraintsScope.MessageBubbleContent(
    showSenderAvatar: Boolean,
    deleted: Boolean,
    readOnly: Boolean,
    selectionMode: Boolean,
    textSelectionMode: Boolean,
    record: AppMessageRecordFfi,
    replySwipeThresholdPx: Float,
    maxSwipeOffsetPx: Float,
    swipeDrag: MutableState<Float>,
    controller: ConversationController,
    onActionMenuOpenChange: (Boolean) -> Unit,
    rowCoordinates: Array<LayoutCoordinates?>,
    markdownLinkLayouts: SnapshotStateMap<Any, MarkdownLinkTextLayout>,
    haptics: HapticFeedback,
    clipboard: ClipboardManager,
    appState: WhiteNoiseAppState,
    longPressWindowPosition: MutableState<Offset?>,
    messageActionsLabel: String,
    mine: Boolean,
    selected: Boolean,
    batchSelectable: Boolean,
    onToggleSelection: () -> Unit,
    longPressWindowY: MutableState<Float?>,
    item: TimelineMessage,
    messageTextCopy: MessageTextCopy,
    invalidated: Boolean,
    editState: EditState?,
    displayedBody: String,
    bubbleContentColor: Color,
    colorScheme: ColorScheme,
    onTextSelectionModeChange: (Boolean) -> Unit,
    collapseLongMessages: Boolean,
    animatedSwipeOffset: State<Float>,
    textSelectionBoundsModifier: Modifier,
    bubblePresentation: BubblePresentation,
    highlighted: Boolean,
    mentionedSelf: Boolean,
    mentionedYouLabel: String,
    isActionMenuOpen: Boolean,
    forwardBody: String?,
    canDeleteForEveryone: Boolean,
    quickReactionEmojis: List<String>,
    onReactionEmojiPicked: (String) -> Unit,
    emojiPickerOpen: MutableState<Boolean>,
    forwardSheetOpen: MutableState<Boolean>,
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    textSelectionSeeded: MutableState<Boolean>,
    infoSheetOpen: MutableState<Boolean>,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    composerGate: ComposerGate,
    expandedFullView: MutableState<Boolean>,
    restoreReactionPickerExpanded: MutableState<Boolean>,
    customizeReactionsOpen: MutableState<Boolean>,
    onQuickReactionsSave: (List<String>) -> Unit,
    onQuickReactionsReset: () -> Unit,
    editHistoryOpen: MutableState<Boolean>,
    reactionSheetOpen: MutableState<Boolean>,
    density: Density,
    plainTextSelectionModifier: Modifier,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    plainTextLayoutKey: Any,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: SelectableTextLayoutReporter,
    markdownLinkLayoutReporter: MarkdownLinkLayoutReporter,
    textSelectionClipboard: Clipboard,
    messageTextSelectionState: SelectionState,
    onReplyPreviewClick: (TimelineMessage) -> Unit,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
) {
    // The bubble column gets 95% of the row width, minus 40dp for the avatar (32dp avatar plus 8dp
    // spacer), with 120dp as the minimum. A 400dp row with an avatar gives 380 − 40 = 340dp. A
    // 100dp row gives 55dp, which is raised to 120dp.
    val messageGroupMaxWidth = maxWidth * 0.95f
    val avatarWidth = if (showSenderAvatar) 40.dp else 0.dp
    val bubbleColumnMaxWidth = (messageGroupMaxWidth - avatarWidth).coerceAtLeast(120.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (!deleted && !readOnly && !selectionMode && !textSelectionMode) {
                    // Reply swiping is only installed for live, writable rows outside both
                    // selection modes. The pointer handler restarts when the message id or either
                    // distance changes.
                    Modifier.pointerInput(
                        record.messageIdHex,
                        replySwipeThresholdPx,
                        maxSwipeOffsetPx,
                        block = ReplySwipeHandler(replySwipeThresholdPx, swipeDrag, readOnly, controller, record, onActionMenuOpenChange, maxSwipeOffsetPx),
                    )
                } else {
                    Modifier
                },
            )
            .then(
                if (!deleted && !selectionMode && !textSelectionMode) {
                    // Long press also works in read-only rows, since the menu still offers copy
                    // and info. It is off for deleted rows and during either selection mode.
                    Modifier.pointerInput(
                        record.messageIdHex,
                        LongPressHandler(
                            rowCoordinates, markdownLinkLayouts, haptics, onActionMenuOpenChange, clipboard, appState,
                            longPressWindowPosition, longPressWindowY,
                        ),
                    )
                } else {
                    Modifier
                },
            )
            .then(
                if (!deleted && !selectionMode && !textSelectionMode) {
                    // Accessibility long-click opens the menu with no touch position, so the menu
                    // gets null as its vertical anchor.
                    Modifier.semantics {
                        onLongClick(messageActionsLabel) {
                            longPressWindowPosition.value = null
                            longPressWindowY.value = null
                            onActionMenuOpenChange(true)
                            true
                        }
                    }
                } else {
                    Modifier
                },
            )
            .onGloballyPositioned { coordinates -> rowCoordinates[0] = coordinates },
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (showSenderAvatar) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(enabled = !textSelectionMode) {
                        // Tapping the avatar opens the sender's profile. The tap is disabled
                        // during text selection so it cannot interrupt a drag.
                        appState.presentProfile(appState.npub(record.sender))
                    },
            ) {
                Avatar(
                    appState.displayName(record.sender),
                    record.sender,
                    32.dp,
                    appState.avatarUrl(record.sender),
                )
            }
            Spacer(Modifier.width(8.dp))
        }
        Column(
            modifier = Modifier.widthIn(max = bubbleColumnMaxWidth),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // The reply preview is remembered only for projected items. Unprojected items
            // recompute it on every composition.
            val reply = if (item.projected != null) {
                remember(item, messageTextCopy) { controller.replyPreview(item, messageTextCopy) }
            } else {
                controller.replyPreview(item, messageTextCopy)
            }
            // Media references come from the record's tags and any controller override for this
            // message. Each list below keeps the original index through withIndex, and otherMedia
            // gets everything that is not image, audio or video.
            val media = rememberMessageMediaReferences(
                record.tags,
                record.messageIdHex,
                controller.mediaReferences[record.messageIdHex],
            )
            val imageMedia = remember(media) {
                media.withIndex().filter { MediaReferenceParser.isImageMedia(it.value) }.toList()
            }
            val audioMedia = remember(media) {
                media.withIndex().filter { MediaReferenceParser.isAudioMedia(it.value) }.toList()
            }
            val videoMedia = remember(media) {
                media.withIndex().filter { MediaReferenceParser.isVideoMedia(it.value) }.toList()
            }
            val otherMedia = remember(media) {
                media.withIndex().filter {
                    !MediaReferenceParser.isImageMedia(it.value) &&
                        !MediaReferenceParser.isAudioMedia(it.value) &&
                        !MediaReferenceParser.isVideoMedia(it.value)
                }.toList()
            }
            // A pending-media caption is the second value of the first tag whose first value is
            // the pending marker. It is null if there is no such tag or no second value.
            val pendingMediaCaption = remember(record.tags) {
                record.tags.firstOrNull { it.values.firstOrNull() == "_media_pending" }?.values?.getOrNull(1)
            }
            val visualMedia = remember(imageMedia, videoMedia) {
                (imageMedia + videoMedia).sortedWith(IndexComparatorA())
            }
            // A single photo or video with blank text (edit text preferred) puts the footer on the
            // media itself instead of under a text body.
            val singlePhoto = !deleted && !invalidated && visualMedia.size == 1 &&
                (editState?.latestText ?: record.plaintext).isBlank()
            val hasRenderedMedia = imageMedia.isNotEmpty() || audioMedia.isNotEmpty() || videoMedia.isNotEmpty() || otherMedia.isNotEmpty()
            // A contact card is recognised by a vCard MIME type or a .vcf file name, both compared
            // ignoring case. Only then is the text parsed as a shared contact.
            val contactMedia = remember(otherMedia) {
                otherMedia.firstOrNull {
                    it.value.mediaType.equals("text/vcard", ignoreCase = true) ||
                        it.value.fileName.endsWith(".vcf", ignoreCase = true)
                }
            }
            val messageText = editState?.latestText ?: record.plaintext
            val sharedContact = remember(contactMedia, messageText, deleted, invalidated) {
                if (contactMedia != null && !deleted && !invalidated) parseSharedContactFromText(messageText) else null
            }
            // Location and user shares are only recognised in kind-9 text messages that have no
            // rendered media and are neither deleted nor invalidated.
            val sharedLocation = remember(messageText, deleted, invalidated, hasRenderedMedia, record.kind) {
                if (!deleted && !invalidated && !hasRenderedMedia && record.kind == 9uL) {
                    parseSharedLocationFromText(messageText)
                } else {
                    null
                }
            }
            val sharedUser = remember(messageText, deleted, invalidated, hasRenderedMedia, record.kind) {
                if (!deleted && !invalidated && !hasRenderedMedia && record.kind == 9uL) {
                    parseSharedUserFromText(messageText)
                } else {
                    null
                }
            }
            // Remembered against the controller's current list, so the value is recomputed
            // whenever that list changes.
            val pendingAttachments = remember(record.messageIdHex, controller.pendingAttachmentsList(record.messageIdHex)) {
                controller.pendingAttachmentsList(record.messageIdHex)
            }
            // Pending uploads are grouped by MIME type prefix, ignoring case. For example,
            // "Image/PNG" counts as an image.
            val pendingAudioAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { it.value.mediaType.startsWith("audio/", ignoreCase = true) }.toList()
            }
            val pendingVideoAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { it.value.mediaType.startsWith("video/", ignoreCase = true) }.toList()
            }
            val pendingImageAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { it.value.mediaType.startsWith("image/", ignoreCase = true) }.toList()
            }
            val pendingVisualAttachments = remember(pendingImageAttachments, pendingVideoAttachments) {
                (pendingImageAttachments + pendingVideoAttachments).sortedWith(IndexComparatorB())
            }
            // Pending uploads are shown through placeholder media references.
            val pendingVisualMedia = remember(record.messageIdHex, pendingVisualAttachments) {
                // Each pending image or video becomes an IndexedValue with a placeholder
                // reference, built from the pending file's name, type, dimensions and thumbhash
                // with the other fields empty or zero. The media renderers can then show it before
                // the upload finishes.
                pendingVisualAttachments.map { (index, attachment) ->
                    IndexedValue(
                        index,
                        MediaAttachmentReferenceFfi(
                            emptyList(),
                            "",
                            "",
                            "",
                            attachment.fileName,
                            attachment.mediaType,
                            "encrypted-media-v1",
                            0uL,
                            attachment.dim,
                            attachment.thumbhash,
                        ),
                    )
                }
            }
            // A single pending visual is used like singlePhoto, so the footer sits on the pending
            // media.
            val singlePendingMedia = !deleted && !invalidated && !hasRenderedMedia && pendingVisualMedia.size == 1
            // Shows a bare placeholder when a pending caption tag exists but there is no confirmed
            // media and no pending audio or visual upload to render.
            val pendingActionPlaceholder = !deleted &&
                !invalidated &&
                !hasRenderedMedia &&
                pendingAudioAttachments.isEmpty() &&
                pendingVisualMedia.isEmpty() &&
                pendingMediaCaption != null
            // When true, the header, reply and attachments are laid out above the bubble, and only
            // the text gets a frame. When false, everything goes inside one frame.
            val hasMediaHeaderActions = !deleted && !invalidated && (
                hasRenderedMedia ||
                    pendingAudioAttachments.isNotEmpty() ||
                    pendingVisualMedia.isNotEmpty() ||
                    pendingActionPlaceholder ||
                    sharedLocation != null ||
                    sharedUser != null
                )
            // Long-pressing media opens the menu without a press position. The request is ignored
            // in either selection mode.
            val openActionMenu = {
                if (!selectionMode && !textSelectionMode) {
                    longPressWindowPosition.value = null
                    longPressWindowY.value = null
                    onActionMenuOpenChange(true)
                }
            }
            val attachmentContent: @Composable ColumnScope.() -> Unit = {
                MessageAttachments(
                    sharedLocation = sharedLocation,
                    sharedContact = sharedContact,
                    sharedUser = sharedUser,
                    appState = appState,
                    deleted = deleted,
                    invalidated = invalidated,
                    visualAttachments = visualMedia,
                    item = item,
                    controller = controller,
                    mine = mine,
                    onMediaLongPress = openActionMenu,
                    audioAttachments = audioMedia,
                    fileAttachments = otherMedia,
                    anyConfirmedMedia = hasRenderedMedia,
                    pendingAudio = pendingAudioAttachments,
                    pendingVisualRefs = pendingVisualMedia,
                    showPendingPlaceholder = pendingActionPlaceholder,
                    record = record,
                    footerOnVisualMedia = singlePhoto,
                )
            }
            // Text painted in the bubble, or null for none. Deleted and invalidated rows show
            // their placeholder; share cards and caption-only pending uploads show no text; media
            // rows show only a non-blank caption. A photo captioned "hi" paints "hi", and an
            // uncaptioned photo paints nothing.
            val paintableText: String? = when {
                deleted || invalidated -> displayedBody
                sharedContact != null || sharedLocation != null || sharedUser != null -> null
                pendingMediaCaption != null && !hasRenderedMedia -> null
                hasRenderedMedia -> (editState?.latestText ?: record.plaintext).takeUnless { it.isBlank() }
                else -> displayedBody
            }
            // With no painted text, the footer falls back to the neutral surface colour, since it
            // is then drawn outside a tinted bubble.
            val messageTextColor = if (paintableText != null) bubbleContentColor else colorScheme.onSurfaceVariant
            // Whenever the mode or the painted text changes, exitTextSelectionIfEmpty is given
            // both, so a row whose text disappears mid-selection can leave selection mode.
            LaunchedEffect(textSelectionMode, paintableText) {
                exitTextSelectionIfEmpty(textSelectionMode, paintableText, onTextSelectionModeChange)
            }
            // The edited label only shows on live kind-9 messages with edits. After three edits it
            // uses the counted form with 3, and after one edit the plain "edited" string.
            val editedLabel = if (editState != null && record.kind == 9uL && !deleted && !invalidated) {
                if (editState.count > 1) {
                    stringResource(R.string.edited_count, editState.count)
                } else {
                    stringResource(R.string.edited)
                }
            } else {
                null
            }
            val metaContent: @Composable () -> Unit = {
                MessageInlineFooterContent(
                    record,
                    messageTextColor,
                    mine,
                    deleted,
                    invalidated,
                    item,
                    editedLabel,
                    editState,
                    textSelectionMode,
                    editHistoryOpen,
                )
            }
            // null means not laid out yet. The state resets when the message or its text changes.
            // The full body layout also resets when the column width changes.
            val lastLineLayoutState = remember(record.messageIdHex, paintableText) { mutableStateOf<TextLayoutResult?>(null) }
            val bodyFullLayoutState = remember(record.messageIdHex, paintableText, bubbleColumnMaxWidth) { mutableStateOf<TextLayoutResult?>(null) }
            // Collapsing is off during text selection, so the whole text can be selected, and off
            // for deleted or invalidated placeholders.
            val showReadMore = collapseLongMessages && !deleted && !invalidated && !textSelectionMode
            val readMoreLabel = stringResource(R.string.message_read_more)
            val readMoreStyle = SpanStyle(color = bubbleContentColor, fontWeight = FontWeight.Bold)
            val textContent: @Composable ColumnScope.() -> Unit = {
                MessageBubbleColumnContent(
                    paintableText,
                    record,
                    deleted,
                    invalidated,
                    density,
                    bubbleColumnMaxWidth,
                    showReadMore,
                    metaContent,
                    singlePhoto,
                    singlePendingMedia,
                    mine,
                    item,
                    bodyFullLayoutState,
                    plainTextSelectionModifier,
                    lastLineLayoutState,
                    plainTextLayoutTracker,
                    textSelectionMode,
                    selectableTextLayouts,
                    plainTextLayoutKey,
                    controller,
                    appState,
                    customBubbleColorActive,
                    selectableTextLayoutReporter,
                    markdownLinkLayoutReporter,
                    clipboard,
                    onActionMenuOpenChange,
                    textSelectionClipboard,
                    messageTextSelectionState,
                    readMoreStyle,
                    readMoreLabel,
                    expandedFullView,
                    messageTextColor,
                )
            }
            // The sender header is drawn in two places: above the frame in media layouts (false)
            // or inside the bubble (true). The flag passes that through.
            val senderHeader: @Composable (Boolean) -> Unit = { insideBubble ->
                SenderName(
                    showSenderAvatar,
                    appState,
                    record,
                    customBubbleColorActive,
                    bubbleContentColor,
                    colorScheme,
                    textSelectionMode,
                    deleted,
                    selectionMode,
                    longPressWindowPosition,
                    onActionMenuOpenChange,
                    longPressWindowY,
                    insideBubble,
                )
            }
            val replyContent: @Composable (Boolean) -> Unit = { insideBubble ->
                if (reply != null) {
                    // Inside a custom-coloured bubble, the reply card gets a transparent
                    // background and uses the bubble's content colour for its text, so it matches
                    // the custom tint.
                    val tinted = insideBubble && customBubbleColorActive
                    // Reading the profile revision here makes the mention name resolver rebuild
                    // when profiles change, so reply previews show current names.
                    val mentionProfileRevision = appState.profileRevisionForCompose
                    val mentionDisplayName = remember(appState, mentionProfileRevision) {
                        { bech32: String -> appState.mentionDisplayName(bech32) }
                    }
                    ReplyPreviewCard(
                        senderTitleForReply(reply.sender, appState),
                        isOwnReplySender(reply.sender, appState),
                        reply.body,
                        reply.mediaKind,
                        {
                            // Tapping the reply preview is ignored during text selection, so
                            // selection handles can be dragged over it.
                            if (!textSelectionMode) {
                                onReplyPreviewClick(item)
                            }
                        },
                        null,
                        true,
                        mentionDisplayName,
                        if (tinted) Color.Transparent else null,
                        if (tinted) bubbleContentColor else null,
                        if (tinted) bubbleContentColor else null,
                    )
                }
            }
            if (hasMediaHeaderActions) {
                // Media layout: the whole column follows the swipe offset, and only painted text
                // gets a bubble frame. Without text, the column content is still composed unframed
                // so the footer appears.
                Column(
                    modifier = Modifier.offset { IntOffset(animatedSwipeOffset.value.roundToInt(), 0) },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                ) {
                    senderHeader(false)
                    replyContent(false)
                    attachmentContent()
                    if (paintableText != null) {
                        MessageBubbleFrame(
                            bubblePresentation,
                            highlighted,
                            mine,
                            invalidated,
                            mentionedSelf,
                            mentionedYouLabel,
                            textSelectionBoundsModifier,
                        ) {
                            textContent()
                        }
                    } else {
                        textContent()
                    }
                }
            } else {
                // Text-only layout: one frame holds header, reply and body and follows the swipe.
                // With a reply, IntrinsicSize.Max makes the frame as wide as its widest child, so
                // the reply card and body line up.
                MessageBubbleFrame(
                    bubblePresentation,
                    highlighted,
                    mine,
                    invalidated,
                    mentionedSelf,
                    mentionedYouLabel,
                    Modifier
                        .offset { IntOffset(animatedSwipeOffset.value.roundToInt(), 0) }
                        .then(textSelectionBoundsModifier),
                    if (reply != null) Modifier.width(IntrinsicSize.Max) else Modifier,
                ) {
                    senderHeader(true)
                    replyContent(true)
                    textContent()
                }
            }
            // The menu shows only while it is open and the row is neither deleted nor in a
            // selection mode. The flags gate each action using read-only state, ownership, kind 9,
            // a non-blank id and deletion. Copy is offered for a non-blank displayed body and
            // select-text only for non-blank painted text.
            MessageActionMenu(
                isActionMenuOpen && !deleted && !selectionMode && !textSelectionMode,
                longPressWindowY.value,
                mine,
                !readOnly,
                !readOnly,
                !readOnly && record.messageIdHex.isNotBlank() && !deleted,
                canDeleteForEveryone,
                !readOnly && mine && record.kind == 9uL && record.messageIdHex.isNotBlank() && !deleted,
                !readOnly && forwardBody != null,
                !readOnly && batchSelectable,
                displayedBody.isNotBlank(),
                !paintableText.isNullOrBlank(),
                quickReactionEmojis,
                { onActionMenuOpenChange(false) },
                { emoji ->
                    onActionMenuOpenChange(false)
                    reactWithEmoji(deleted, readOnly, onReactionEmojiPicked, appState, controller, record, emoji)
                },
                {
                    onActionMenuOpenChange(false)
                    emojiPickerOpen.value = true
                },
                BeginReplyAction(readOnly, controller, record, onActionMenuOpenChange),
                {
                    onActionMenuOpenChange(false)
                    controller.setReplyingTo(null)
                    // The reply target is cleared before editing begins, so the composer never
                    // holds a reply and an edit at the same time.
                    controller.setEditingMessageId(record.messageIdHex)
                },
                { forwardBody?.let { BeginForwardAction(it, onActionMenuOpenChange, forwardSheetOpen)() } },
                {
                    onActionMenuOpenChange(false)
                    onToggleSelection()
                },
                BeginTextSelectionAction(selectableTextLayouts, onActionMenuOpenChange, onTextSelectionModeChange, textSelectionSeeded),
                CopyMessageTextAction(clipboard, displayedBody, appState, onActionMenuOpenChange),
                OpenInfoSheetAction(onActionMenuOpenChange, infoSheetOpen),
                { onHideForMe(onActionMenuOpenChange, controller, record) },
                {
                    onActionMenuOpenChange(false)
                    requestDeleteForEveryone(
                        canDeleteForEveryone,
                        mine,
                        controller,
                        moderatorDeleteConfirmationOpen,
                        appState,
                        record,
                    )
                },
            )
            if (expandedFullView.value) {
                // The full-screen view embeds the composer. It looks up the record being edited,
                // if any, in the timeline and passes it on for the composer's starting text.
                val groupIdHex = controller.group.groupIdHex
                val editingRecord = controller.editingMessageId?.let { editingMessageId ->
                    controller.timeline.firstOrNull { it.record.messageIdHex == editingMessageId }?.record
                }
                // Reply, react and delete in the full view need a writable conversation that is
                // showing the normal composer. Edit and hide only check read-only mode.
                val composerEnabled = !readOnly && composerGate == ComposerGate.COMPOSER
                MessageFullScreenView(
                    appState.displayName(record.sender),
                    record.sender,
                    appState.avatarUrl(record.sender),
                    displayedBody,
                    rememberedClockTime(record.recordedAt),
                    mine && !deleted && !invalidated,
                    item.status,
                    composerEnabled,
                    composerEnabled,
                    !readOnly && record.messageIdHex.isNotBlank() && !deleted,
                    composerEnabled && canDeleteForEveryone,
                    {
                        // The full view's reply action checks composerEnabled again, though the
                        // button is already gated by the same flag.
                        if (composerEnabled) {
                            beginReply(readOnly, controller, record, onActionMenuOpenChange)
                        }
                    },
                    {
                        // Reacting from the full view closes it first and then opens the emoji
                        // picker over the row.
                        if (composerEnabled) {
                            expandedFullView.value = false
                            emojiPickerOpen.value = true
                        }
                    },
                    { copyMessageText(clipboard, displayedBody, appState, onActionMenuOpenChange) },
                    {
                        if (!readOnly) {
                            expandedFullView.value = false
                            controller.setReplyingTo(null)
                            controller.setEditingMessageId(record.messageIdHex)
                        }
                    },
                    {
                        onExpandedDeleteForEveryone(
                            composerEnabled,
                            canDeleteForEveryone,
                            expandedFullView,
                            mine,
                            controller,
                            moderatorDeleteConfirmationOpen,
                            appState,
                            record,
                        )
                    },
                    { expandedFullView.value = false },
                    onHideForMe = { onExpandedHideForMe(readOnly, controller, record, expandedFullView) },
                ) {
                    composerBarSection(
                        composerGate,
                        inviteMutationInFlight,
                        onJoinInvite,
                        onDeclineInvite,
                        readOnly,
                        controller,
                        appState,
                        groupIdHex,
                        editingRecord,
                        messageTextCopy,
                        mentionCandidates,
                        mentionPickerEnabled,
                        composerTextState,
                    )
                }
            }
            // The picker is never shown in read-only mode, even if the flag is set. Emojis already
            // reacted with on this message are passed as extra choices.
            if (emojiPickerOpen.value && !readOnly) {
                val pickerExpanded = restoreReactionPickerExpanded.value
                val sheetEmojis = (item.projected?.reactions?.byEmoji ?: emptyList()).map { it.emoji }
                EmojiPickerSheet(
                    onDismiss = {
                        restoreReactionPickerExpanded.value = false
                        emojiPickerOpen.value = false
                    },
                    onSelect = { emoji ->
                        restoreReactionPickerExpanded.value = false
                        emojiPickerOpen.value = false
                        reactWithEmoji(deleted, readOnly, onReactionEmojiPicked, appState, controller, record, emoji)
                    },
                    expandedFirst = pickerExpanded,
                    additionalEmojis = sheetEmojis,
                    onCustomize = { wasExpanded ->
                        restoreReactionPickerExpanded.value = wasExpanded
                        customizeReactionsOpen.value = true
                    },
                )
            }
            // Saving the quick-reaction choices closes the dialog and hands back to the reaction
            // picker. Resetting calls the caller's reset and leaves the dialog open.
            if (customizeReactionsOpen.value) {
                CustomizeReactionsDialog(
                    quickReactionEmojis,
                    CloseCustomizeToReactionSheetAction(customizeReactionsOpen),
                    { choices ->
                        onQuickReactionsSave(choices)
                        closeCustomizeToReactionSheet(customizeReactionsOpen)
                    },
                    onQuickReactionsReset,
                )
            }
            // The edit history sheet needs an edit state. It gets the original plaintext and
            // timestamp as its first entry.
            if (editHistoryOpen.value && editState != null) {
                EditHistorySheet(
                    record.plaintext,
                    record.recordedAt,
                    editState,
                    { editHistoryOpen.value = false },
                )
            }
            if (infoSheetOpen.value) {
                MessageInfoSheet(
                    item,
                    mine,
                    appState.displayName(record.sender),
                    appState.npub(record.sender),
                    { infoSheetOpen.value = false },
                    { value ->
                        clipboard.setText(AnnotatedString(value))
                        appState.present(R.string.copied)
                    },
                )
            }
            // Forwarding needs forwardable text. The source group id is passed to the sheet, and
            // the chosen target groups receive forwardBody.
            if (forwardSheetOpen.value && forwardBody != null) {
                ForwardMessageSheet(
                    appState,
                    forwardBody,
                    record.groupIdHex,
                    { forwardSheetOpen.value = false },
                    { targetGroupIds -> appState.forwardText(targetGroupIds, forwardBody) },
                )
            }
            // Confirming calls deleteMessageForModerator, which closes the dialog and checks
            // permission again before deleting.
            if (moderatorDeleteConfirmationOpen.value) {
                ConfirmDialog(
                    stringResource(R.string.confirm_delete_member_message_title, appState.displayName(record.sender)),
                    stringResource(R.string.confirm_delete_member_message_message),
                    stringResource(R.string.delete_for_everyone),
                    {
                        deleteMessageForModerator(
                            canDeleteForEveryone,
                            mine,
                            controller,
                            moderatorDeleteConfirmationOpen,
                            appState,
                            record,
                        )
                    },
                    { moderatorDeleteConfirmationOpen.value = false },
                    true,
                )
            }
            // Reaction summaries come from the controller by message id. The chip is hidden on
            // deleted rows even if summaries remain.
            val reactionSummaries = controller.reactions[record.messageIdHex] ?: emptyList()
            if (reactionSummaries.isNotEmpty() && !deleted) {
                Box(
                    modifier = Modifier
                        .align(if (mine) Alignment.End else Alignment.Start)
                        .padding(if (mine) PaddingValues(end = 10.dp) else PaddingValues(start = 10.dp))
                        // The chip overlaps the bubble above it by 6dp.
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            // Reports a height 6dp shorter than the chip and places it 6dp higher,
                            // so it overlaps the bubble and pulls later content up. At density 2
                            // the overlap is 12px, so a 56px chip reports 44px and sits at y =
                            // −12. The height never goes below 0.
                            val overlap = 6.dp.roundToPx()
                            val height = (placeable.height - overlap).coerceAtLeast(0)
                            layout(placeable.width, height) {
                                placeWithOverlap(placeable, overlap, this)
                            }
                        },
                ) {
                    ReactionSummaryChip(reactionSummaries, { reactionSheetOpen.value = true })
                }
            }
            if (reactionSheetOpen.value) {
                val reactionSummary = item.projected?.reactions
                // Participants are recomputed when the message, its projected reactions or the
                // summaries change.
                val participants = remember(record.messageIdHex, reactionSummary, reactionSummaries) {
                    controller.reactionParticipantsFor(record.messageIdHex)
                }
                // Keyed on emptiness, so the sheet can close itself once the last reaction is
                // removed. Until then, an empty list renders nothing.
                LaunchedEffect(participants.isEmpty()) {
                    closeReactionSheetIfEmpty(participants, reactionSheetOpen)
                }
                if (participants.isNotEmpty()) {
                    ReactionDetailsSheet(
                        participants,
                        appState,
                        if (readOnly) null else { emoji: String -> removeOwnReaction(appState, controller, record, emoji) },
                        { reactionSheetOpen.value = false },
                    )
                }
            }
        }
    }
    // In batch selection, an overlay covering the whole row handles taps, so the bubble's own
    // gestures are never reached. Selected rows get a 14% primary tint and a check icon. Taps only
    // toggle when the row is selectable.
    if (selectionMode) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else Color.Transparent,
                )
                .semantics { this.selected = selected }
                .clickable(enabled = batchSelectable, onClick = onToggleSelection),
        ) {
            if (selected) {
                Icon(
                    Icons.Default.CheckCircle,
                    stringResource(R.string.selected),
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 8.dp)
                        .size(24.dp),
                    MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Opens the shared coordinates in an external map viewer through an ACTION_VIEW intent.
 * runCatching swallows failures, for example no app handling the link. NEW_TASK allows starting
 * from a non-Activity context.
 */
internal fun ColumnScope.openLocationInMaps(
    context: android.content.Context,
    sharedLocation: SharedLocation,
) {
    runCatching {
        context.startActivity(
            Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(
                    "https://maps.google.com/maps?q=${sharedLocation.latitude.formatCoordinate()},${sharedLocation.longitude.formatCoordinate()}",
                ),
            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Opens the profile of the user shared in the message by its npub.
 */
internal fun openProfile(
    appState: WhiteNoiseAppState,
    sharedUser: SharedUser,
) {
    appState.presentProfile(sharedUser.npub)
}

/**
 * Both retry helpers run the controller call through the app's mutation launcher instead of
 * calling it directly from the UI.
 */
internal fun retryUpload(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    appState.launchMutation { controller.retryUpload(item) }
}

internal fun retryMessage(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    appState.launchMutation { controller.retryMessage(item) }
}

/**
 * The trailing inline footer: timestamp, edited label and delivery status. The edited label only
 * opens the edit history when the message has an [EditState] and text selection is off.
 */
@Composable
private fun MessageInlineFooterContent(
    record: dev.ipf.marmotkit.AppMessageRecordFfi,
    timestampColor: Color,
    mine: Boolean,
    deleted: Boolean,
    invalidated: Boolean,
    item: TimelineMessage,
    editedLabel: String?,
    editState: EditState?,
    textSelectionMode: Boolean,
    editHistoryOpen: MutableState<Boolean>,
) {
    // The delivery status is only shown for live own messages. Deleted or invalidated rows show
    // the time alone.
    val displayTime = rememberedClockTime(record.recordedAt)
    val showStatus = mine && !deleted && !invalidated
    MessageInlineFooter(
        displayTime = displayTime,
        timestampColor = timestampColor,
        showStatus = showStatus,
        status = item.status,
        editedLabel = editedLabel,
        onEdited =
            if (editState != null && !textSelectionMode) {
                // The edited-label tap is remembered per state holder. It is null without edits or
                // during selection, which leaves the label non-clickable.
                remember(editHistoryOpen) {
                    {
                        setEditHistoryOpen(
                            editHistoryOpen,
                            true,
                        )
                    }
                }
            } else {
                null
            },
    )
}

private fun lastLineLayout(lastLineLayout: MutableState<TextLayoutResult?>): TextLayoutResult? = lastLineLayout.value

/**
 * Writing this state recomposes the footer layout that reads the last line's right edge.
 */
internal fun setLastLineLayout(
    lastLineLayout: MutableState<TextLayoutResult?>,
    result: TextLayoutResult?,
) {
    lastLineLayout.value = result
}

private fun bodyFullLayout(bodyFullLayout: MutableState<TextLayoutResult?>): TextLayoutResult? = bodyFullLayout.value

/**
 * The collapse check for plain text reads this layout, so writing it can switch the body between
 * full and clipped rendering.
 */
internal fun setBodyFullLayout(
    bodyFullLayout: MutableState<TextLayoutResult?>,
    result: TextLayoutResult?,
) {
    bodyFullLayout.value = result
}

// Body column of a message bubble: the markdown or plain-text body with its collapse and
// read-more handling, the footer layout, and the retry and discard buttons for failed sends.

private const val MESSAGE_MARKDOWN_COLLAPSE_MAX_LINES = 18

/**
 * Renders the body and footer inside a bubble column, or only the footer when there is no text and
 * the footer is not already drawn on single visual media. Failed own messages also get retry and
 * discard buttons.
 */
@Composable
private fun ColumnScope.MessageBubbleColumnContent(
    bodyTextToRender: String?,
    record: AppMessageRecordFfi,
    deleted: Boolean,
    invalidated: Boolean,
    density: Density,
    bubbleColumnMaxWidth: Dp,
    collapsible: Boolean,
    inlineFooter: @Composable () -> Unit,
    footerOnVisualMedia: Boolean,
    footerOnPendingVisual: Boolean,
    mine: Boolean,
    item: TimelineMessage,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    plainTextSelectionModifier: Modifier,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    plainTextLayoutKey: Any,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: SelectableTextLayoutReporter,
    markdownLinkLayoutReporter: MarkdownLinkLayoutReporter,
    clipboard: ClipboardManager,
    onActionMenuOpenChange: (Boolean) -> Unit,
    textSelectionClipboard: Clipboard,
    messageTextSelectionState: SelectionState,
    readMoreStyle: SpanStyle,
    readMoreLabel: String,
    expandedFullViewState: MutableState<Boolean>,
    timestampColor: Color,
) {
    if (bodyTextToRender != null) {
        val markdownDocument = record.contentTokens
        // Markdown is only rendered when the shown text is the record's own plaintext.
        val renderMarkdownBody =
            !deleted && !invalidated && markdownDocument.blocks.isNotEmpty() &&
                bodyTextToRender == record.plaintext
        // The Markdown collapse height is 18 body line heights. With a 24px line height this is
        // 432px, and the clip height in dp is converted back with the same density.
        val lineHeightPx = with(density) { MaterialTheme.typography.bodyLarge.lineHeight.toPx() }
        val maxBodyHeightPx = MESSAGE_MARKDOWN_COLLAPSE_MAX_LINES * lineHeightPx
        val maxBodyHeightDp = with(density) { maxBodyHeightPx.toDp() }
        // Latches to true once the rendered Markdown is taller than the limit. It resets only when
        // the message, text or column width changes.
        val markdownOverflowsState =
            remember(record.messageIdHex, bodyTextToRender, bubbleColumnMaxWidth) {
                mutableStateOf(false)
            }
        val collapseMarkdown = renderMarkdownBody && collapsible && markdownOverflowsState.value
        // Plain text counts as overflowing only when the recorded layout was cut off by maxLines
        // and has more than 18 lines. With the 19-line cap, a 25-line message reports 19 lines
        // plus overflow and collapses. A 19-line message fits and is shown whole.
        val plainTextOverflows =
            if (!renderMarkdownBody && collapsible) {
                val result = bodyFullLayoutState.value
                result != null && result.hasVisualOverflow &&
                    result.lineCount > MESSAGE_COLLAPSE_LINE_LIMIT
            } else {
                false
            }
        val collapsedBody = collapseMarkdown || plainTextOverflows
        val messageBody: @Composable () -> Unit = {
            MessageBubbleBody(
                renderMarkdownBody,
                collapsible,
                maxBodyHeightPx,
                markdownOverflowsState,
                collapseMarkdown,
                maxBodyHeightDp,
                plainTextOverflows,
                bodyTextToRender,
                plainTextSelectionModifier,
                lastLineLayoutState,
                plainTextLayoutTracker,
                textSelectionMode,
                selectableTextLayouts,
                plainTextLayoutKey,
                bodyFullLayoutState,
                record,
                controller,
                appState,
                customBubbleColorActive,
                selectableTextLayoutReporter,
                markdownDocument,
                markdownLinkLayoutReporter,
                CopyMarkdownLinkAction(clipboard, appState, onActionMenuOpenChange),
            )
        }
        val selectableMessageBody: @Composable () -> Unit = {
            SelectableMessageBody(
                textSelectionMode,
                textSelectionClipboard,
                messageBody,
                messageTextSelectionState,
            )
        }
        val readMoreFooter: @Composable () -> Unit = {
            ReadMoreLabel(readMoreStyle, readMoreLabel, expandedFullViewState)
        }
        val bodyModifier = Modifier.align(Alignment.Start)
        // The collapsed layout puts the read-more label and footer together below the clipped
        // body, instead of fitting the footer beside the last line.
        if (collapsedBody) {
            BubbleCollapsedFooterLayout(readMoreFooter, inlineFooter, bodyModifier) {
                selectableMessageBody()
            }
        } else {
            val lastLine = lastLineLayoutState.value
            // Right edge of the last text line, so the footer can sit beside it.
            val lastLineRight =
                if (lastLine != null) {
                    if (lastLine.lineCount > 0) {
                        // The footer can sit beside the last line when it fits. The right edge is
                        // rounded up so a partial pixel is not lost; for example, 123.2 becomes
                        // 124.
                        ceil(lastLine.getLineRight(lastLine.lineCount - 1)).toInt()
                    } else {
                        null
                    }
                } else {
                    null
                }
            BubbleFooterLayout(inlineFooter, bodyModifier, lastLineRight) {
                selectableMessageBody()
            }
        }
    } else if (!footerOnVisualMedia && !footerOnPendingVisual) {
        // Footer-only rows align the footer to the bubble's side.
        Box(modifier = Modifier.align(if (mine) Alignment.End else Alignment.Start)) {
            inlineFooter()
        }
    }
    // Retry and discard are only offered on the user's own failed messages and are disabled during
    // text selection.
    if (mine && item.status == MessageStatus.Failed) {
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { retrySend(appState, controller, item) },
                modifier = Modifier.size(24.dp),
                enabled = !textSelectionMode,
            ) {
                Icon(
                    Icons.Default.Refresh,
                    stringResource(R.string.retry),
                    Modifier.size(16.dp),
                    tint = timestampColor,
                )
            }
            IconButton(
                onClick = { controller.discardFailedSend(item) },
                modifier = Modifier.size(24.dp),
                enabled = !textSelectionMode,
            ) {
                Icon(
                    Icons.Default.Close,
                    stringResource(R.string.discard_failed_message),
                    Modifier.size(16.dp),
                    tint = timestampColor,
                )
            }
        }
    }
}

/**
 * The message body of a bubble: rendered Markdown, or plain text that is either clipped after its
 * full layout overflowed or laid out directly.
 */
@Composable
private fun MessageBubbleBody(
    renderMarkdownBody: Boolean,
    collapsible: Boolean,
    maxBodyHeightPx: Float,
    markdownOverflowsState: MutableState<Boolean>,
    collapseMarkdown: Boolean,
    maxBodyHeightDp: Dp,
    plainTextOverflows: Boolean,
    bodyTextToRender: String,
    plainTextSelectionModifier: Modifier,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    plainTextLayoutKey: Any,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    record: AppMessageRecordFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: SelectableTextLayoutReporter,
    markdownDocument: MarkdownDocumentFfi,
    markdownLinkLayoutReporter: MarkdownLinkLayoutReporter,
    onMarkdownLinkAction: (String) -> Unit,
) {
    // The three states are used through delegates so the layout callbacks below can write them
    // directly.
    var markdownOverflows by markdownOverflowsState
    var lastLineLayout by lastLineLayoutState
    var bodyFullLayout by bodyFullLayoutState
    if (renderMarkdownBody) {
        Box(
            modifier =
                Modifier
                    .onSizeChanged {
                        // Only the size is measured here. Once the body is too tall, the flag
                        // flips and the next composition applies the height clip, so the first
                        // frame can show the full height.
                        if (collapsible && it.height > maxBodyHeightPx) {
                            markdownOverflows = true
                        }
                    }.then(
                        if (collapseMarkdown) {
                            Modifier.heightIn(max = maxBodyHeightDp).clipToBounds()
                        } else {
                            Modifier
                        },
                    ),
        ) {
            // The roster is only passed once members are loaded. Before that, isRosterMember is
            // null, and MarkdownMessageBody gets no membership check.
            val rosterMembers =
                remember(record.messageIdHex, controller.membersLoaded) {
                    if (controller.membersLoaded) controller.members else null
                }
            val isRosterMember =
                remember(appState, rosterMembers) {
                    rosterMembers?.let { members ->
                        { bech32: String -> appState.isRosterMember(bech32, members) }
                    }
                }
            MarkdownMessageBody(
                document = markdownDocument,
                mentionDisplayName = { bech32 -> appState.mentionDisplayName(bech32) },
                isRosterMember = isRosterMember,
                onMentionClick = { bech32 -> appState.presentNostrProfile(bech32) },
                useAccentColors = !customBubbleColorActive,
                onLastLineLayout = { lastLineLayout = it },
                selectableTextLayoutReporter = if (textSelectionMode) selectableTextLayoutReporter else null,
                linkLayoutReporter = markdownLinkLayoutReporter,
                onLinkAction = onMarkdownLinkAction,
            )
        }
    } else if (plainTextOverflows) {
        // This branch runs only when plainTextOverflows is true, which requires a recorded full
        // layout, so the value is non-null here.
        val layout = bodyFullLayout!!
        // Collapsed: the text is cut at the end of line 17 of its full layout.
        val clippedText =
            remember(bodyTextToRender, layout) {
                // getLineEnd(17) is the end of the 18th line, counting from zero. The text is cut
                // there, and trailing whitespace is trimmed by clippedMessageBodyText.
                clippedMessageBodyText(bodyTextToRender, layout.getLineEnd(17, visibleEnd = true))
            }
        Text(
            text = clippedText,
            modifier = plainTextSelectionModifier,
            style = MaterialTheme.typography.bodyLarge,
            onTextLayout = { result ->
                onPlainTextLayout(
                    plainTextLayoutTracker,
                    lastLineLayoutState,
                    textSelectionMode,
                    selectableTextLayouts,
                    plainTextLayoutKey,
                    result,
                )
            },
        )
    } else {
        // When collapsible, the layout is capped at 19 lines, one more than the collapse limit.
        // Overflow past 19 then signals that clipping at 18 lines is needed. The callback records
        // this layout as the full layout.
        Text(
            text = bodyTextToRender,
            modifier = plainTextSelectionModifier,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = if (collapsible) 19 else Int.MAX_VALUE,
            onTextLayout = { result ->
                onPlainTextBodyLayout(
                    plainTextLayoutTracker,
                    lastLineLayoutState,
                    bodyFullLayoutState,
                    textSelectionMode,
                    selectableTextLayouts,
                    plainTextLayoutKey,
                    result,
                )
            },
        )
    }
}

/**
 * Picks what goes under the full-screen message view from the gate. PENDING reserves a 64dp space
 * above the navigation bar and keyboard, NOTICE and INVITE show their bars, and COMPOSER shows the
 * input bar unless the conversation is read-only.
 */
@Composable
private fun composerBarSection(
    composerGate: ComposerGate,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    readOnly: Boolean,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    groupIdHex: String,
    editingRecord: AppMessageRecordFfi?,
    messageTextCopy: MessageTextCopy,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
) {
    when (composerGate) {
        ComposerGate.PENDING ->
            Spacer(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().height(64.dp))
        ComposerGate.NOTICE -> RemovedMemberComposerNotice()
        ComposerGate.INVITE ->
            InvitePreviewActionBar(
                inFlight = inviteMutationInFlight,
                onJoin = onJoinInvite,
                onDecline = onDeclineInvite,
            )
        ComposerGate.COMPOSER -> {
            // Read-only conversations show no composer.
            if (!readOnly) {
                val replyingTo = controller.replyingTo
                // A missing draft becomes an empty string. Edits start from the controller's
                // displayed text of the record being edited.
                val storedDraft = appState.draftFor(groupIdHex).orEmpty()
                val editing = controller.editingMessageId
                val editingInitialText = editingRecord?.let(controller::displayedText)
                val enterKeyBehavior = appState.enterKeyBehavior
                // Callbacks are remembered against their captured objects, so ComposerBar receives
                // stable lambdas across recompositions.
                val clearReply = remember(controller) { { controller.setReplyingTo(null) } }
                val dispatchSend =
                    remember(appState, controller) {
                        { text: String, onAccepted: () -> Unit ->
                            sendComposerText(appState, controller, text, onAccepted)
                        }
                    }
                val saveDraft =
                    remember(appState, groupIdHex) {
                        { text: String -> appState.setDraft(groupIdHex, text) }
                    }
                val cancelEdit = remember(controller) { { controller.setEditingMessageId(null) } }
                ComposerBar(
                    replyingTo = replyingTo,
                    messageTextCopy = messageTextCopy,
                    onClearReply = clearReply,
                    onSend = dispatchSend,
                    initialText = storedDraft,
                    onDraftChanged = saveDraft,
                    groupIdHex = groupIdHex,
                    editingMessageId = editing,
                    editingText = editingInitialText,
                    onCancelEdit = cancelEdit,
                    appState = appState,
                    mentionCandidates = mentionCandidates,
                    mentionPickerEnabled = mentionPickerEnabled,
                    enterKeyBehavior = enterKeyBehavior,
                    textState = composerTextState,
                )
            }
        }
    }
}

/**
 * Sends through the mutation launcher. onAccepted is handed to the controller, which decides when
 * the send counts as accepted.
 */
internal fun sendComposerText(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    text: String,
    onAccepted: () -> Unit,
) {
    appState.launchMutation { controller.send(text, onAccepted) }
}

/**
 * Closes only the customise dialog. The reaction picker's own flag is left alone, so the picker
 * shows again.
 */
internal fun closeCustomizeToReactionSheet(customizeReactionsOpenDelegate: MutableState<Boolean>) {
    customizeReactionsOpenDelegate.value = false
}

/**
 * Closes the dialog first, then deletes only if deletion is still allowed and it is still an admin
 * removing someone else's message. If either changed while the dialog was open, nothing is
 * deleted.
 */
private fun deleteMessageForModerator(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpenDelegate: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    moderatorDeleteConfirmationOpenDelegate.value = false
    if (
        canDeleteForEveryone &&
        requiresModeratorDeleteConfirmation(
            mine = mine,
            selfIsAdmin = controller.isSelfAdmin(),
        )
    ) {
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}

// Places the content shifted upwards by the overlap.
private fun placeWithOverlap(
    placeable: Placeable,
    overlap: Int,
    layout: Placeable.PlacementScope,
) {
    // Moving the placeable up by the overlap shifts it while keeping the reduced height reported
    // by the parent layout.
    with(layout) {
        placeable.place(x = 0, y = -overlap)
    }
}

/**
 * Launches a reaction toggle, so calling it for an emoji the user already used removes that
 * reaction.
 */
private fun addReaction(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    appState.launchMutation { applyReactionToggle(controller, emoji, record) }
}

/**
 * Confirmation is needed only when an admin deletes someone else's message. Own messages never
 * need it, and a non-admin on another's message gets false.
 */
fun requiresModeratorDeleteConfirmation(
    mine: Boolean,
    selfIsAdmin: Boolean,
): Boolean = !mine && selfIsAdmin

/**
 * The end index is clamped to the text. For example, "hello world  " with lineEnd 13 gives "hello
 * world", lineEnd −1 gives "", and a lineEnd past the length keeps the whole trimmed text.
 */
fun clippedMessageBodyText(
    bodyText: String,
    lineEnd: Int,
): String = bodyText.substring(0, lineEnd.coerceIn(0, bodyText.length)).trimEnd()
