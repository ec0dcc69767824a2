package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiPickerSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.CustomizeReactionsDialog
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionDetailsSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionSummaryChip
import dev.ipf.whitenoise.android.ui.conversation.replies.ReplyPreviewCard
import dev.ipf.whitenoise.android.ui.conversation.replies.isOwnReplySender
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedContactFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedLocationFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedUserFromText
import kotlin.math.roundToInt

// Content of the message row: sender avatar, bubble column, action menu,
// full-screen view, sheets and dialogs, and the batch-selection overlay.
@Composable
private fun BoxWithConstraintsScope.MessageBubble(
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
    markdownLinkLayouts: SnapshotStateMap<String, MarkdownLinkLayout>,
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
    mentionedYouLabel: String?,
    isActionMenuOpen: Boolean,
    forwardBody: String?,
    canDeleteForEveryone: Boolean,
    quickReactionEmojis: List<String>,
    onReactionEmojiPicked: (String) -> Unit,
    emojiPickerOpen: MutableState<Boolean>,
    forwardSheetOpen: MutableState<Boolean>,
    selectableTextLayouts: SnapshotStateMap<Any, Any>,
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
    selectableTextLayoutReporter: (Any, Any, Any) -> Unit,
    markdownLinkLayoutReporter: (Any, Any, Any, Any) -> Unit,
    textSelectionClipboard: Clipboard,
    messageTextSelectionState: SelectionState,
    onReplyPreviewClick: (TimelineMessage) -> Unit,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    mentionCandidates: List<*>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState?,
) {
    // The group takes 95% of the width, and the avatar slot is 32dp plus the 8dp spacer. For a
    // 400dp width the group is 380dp and the bubble column is 340dp with an avatar. It never drops
    // below 120dp.
    val messageGroupMaxWidth = maxWidth * 0.95f
    val avatarWidth = if (showSenderAvatar) 40.dp else 0.dp
    val bubbleColumnMaxWidth = (messageGroupMaxWidth - avatarWidth).coerceAtLeast(120.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (!deleted && !readOnly && !selectionMode && !textSelectionMode) {
                    // Swipe-to-reply is off for read-only rows, while long press below stays
                    // available. The keys restart the detector when the message or the pixel
                    // thresholds change, so it never compares against stale values.
                    Modifier.pointerInput(record.messageIdHex, replySwipeThresholdPx, maxSwipeOffsetPx) {
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val shouldReply = swipeDrag.value >= replySwipeThresholdPx
                                swipeDrag.value = 0f
                                if (shouldReply) {
                                    // shouldReply was read before the offset was reset, so the
                                    // reply decision uses the distance at release. With a
                                    // threshold of 80px, releasing at 85px starts a reply and
                                    // releasing at 70px only snaps back.
                                    beginReply(readOnly, controller, record, onActionMenuOpenChange)
                                }
                            },
                            onDragCancel = { swipeDrag.value = 0f },
                        ) { change, dragAmount ->
                            change.consume()
                            // The offset is clamped to [0, maxSwipeOffsetPx], so a leftward drag
                            // never moves the row left of rest. A rightward drag stops at the
                            // maximum.
                            swipeDrag.value = (swipeDrag.value + dragAmount).coerceIn(0f, maxSwipeOffsetPx)
                        }
                    }
                } else {
                    Modifier
                },
            )
            .then(
                if (!deleted && !selectionMode && !textSelectionMode) {
                    Modifier.pointerInput(record.messageIdHex) {
                        detectTapGestures(
                            onLongPress = { position ->
                                val windowPosition = rowCoordinates[0]?.localToWindow(position) ?: position
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                val linkUrl = markdownLinkLayouts.values.firstNotNullOfOrNull { reporter ->
                                    reporter.linkUrlAt(windowPosition)
                                }
                                if (linkUrl != null) {
                                    clipboard.setText(AnnotatedString(linkUrl))
                                    appState.present(R.string.copied)
                                } else {
                                    // Both the full point and its y are kept. The menu is
                                    // positioned from longPressWindowY.
                                    longPressWindowPosition.value = windowPosition
                                    longPressWindowY.value = windowPosition.y
                                    onActionMenuOpenChange(true)
                                }
                            },
                        )
                    }
                } else {
                    Modifier
                },
            )
            .then(
                if (!deleted && !selectionMode && !textSelectionMode) {
                    Modifier.semantics {
                        onLongClick(messageActionsLabel) {
                            // The accessibility long-click has no touch point, so the anchor is
                            // cleared and the menu opens without one. Returning true reports the
                            // action as handled.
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
            // The preview is remembered only when the item has a projection. Otherwise it is
            // recomputed on every recomposition.
            val reply = if (item.projected != null) {
                remember(item, messageTextCopy) { controller.replyPreview(item, messageTextCopy) }
            } else {
                controller.replyPreview(item, messageTextCopy)
            }
            val media = rememberMessageMediaReferences(
                record.tags,
                record.messageIdHex,
                controller.mediaReferences[record.messageIdHex],
            )
            // withIndex keeps each reference's position in the full media list, so the split lists
            // can later be merged back in order.
            val imageMedia = remember(media) {
                media.withIndex().filter { MediaReferenceParser.isImageMedia(it.value) }.toList()
            }
            val audioMedia = remember(media) {
                media.withIndex().filter { MediaReferenceParser.isAudioMedia(it.value) }.toList()
            }
            val videoMedia = remember(media) {
                media.withIndex().filter { MediaReferenceParser.isVideoMedia(it.value) }.toList()
            }
            // Anything that is not image, audio or video lands here, and contacts are looked for
            // among these.
            val otherMedia = remember(media) {
                media.withIndex().filter {
                    !MediaReferenceParser.isImageMedia(it.value) &&
                        !MediaReferenceParser.isAudioMedia(it.value) &&
                        !MediaReferenceParser.isVideoMedia(it.value)
                }.toList()
            }
            // The caption is the second value of the first tag whose first value is
            // "_media_pending". A matching tag with only one value gives null, the same as having
            // no tag.
            val pendingMediaCaption = remember(record.tags) {
                record.tags.firstOrNull { it.values.firstOrNull() == "_media_pending" }?.values?.getOrNull(1)
            }
            // Sorting by the original index puts images and videos back in attachment order. For
            // media [image, video, image], imageMedia holds indexes 0 and 2 and videoMedia holds
            // 1, so visualMedia comes out as 0, 1, 2.
            val visualMedia = remember(imageMedia, videoMedia) {
                (imageMedia + videoMedia).sortedBy { it.index }
            }
            // This uses the edited text when there is one. A caption, even an edited one, disables
            // the single-photo layout.
            val singlePhoto = !deleted && !invalidated && visualMedia.size == 1 &&
                (editState?.latestText ?: record.plaintext).isBlank()
            val hasRenderedMedia = imageMedia.isNotEmpty() || audioMedia.isNotEmpty() || videoMedia.isNotEmpty() || otherMedia.isNotEmpty()
            val contactMedia = remember(otherMedia) {
                otherMedia.firstOrNull {
                    it.value.mediaType.equals("text/vcard", ignoreCase = true) ||
                        it.value.fileName.endsWith(".vcf", ignoreCase = true)
                }
            }
            val messageText = editState?.latestText ?: record.plaintext
            // A contact is parsed from the text only when a vCard attachment, found by MIME type
            // or a .vcf name, is present.
            val sharedContact = remember(contactMedia, messageText, deleted, invalidated) {
                if (contactMedia != null && !deleted && !invalidated) parseSharedContactFromText(messageText) else null
            }
            // Locations and users are parsed only from kind 9 messages with no rendered media.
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
            // The current list is also a remember key, so the cached value is replaced whenever
            // the controller returns a list that isn't equal to the last one.
            val pendingAttachments = remember(record.messageIdHex, controller.pendingAttachmentsList(record.messageIdHex)) {
                controller.pendingAttachmentsList(record.messageIdHex)
            }
            // Pending attachments are sorted by a case-insensitive MIME prefix. Types other than
            // audio, video and image fall into none of these lists.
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
                (pendingImageAttachments + pendingVideoAttachments).sortedBy { it.index }
            }
            // Pending uploads are shown through placeholder media references.
            val pendingVisualMedia = remember(record.messageIdHex, pendingVisualAttachments) {
                // Each placeholder keeps its index from the pending list, so pending images and
                // videos stay in the order they were attached.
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
                            null,
                        ),
                    )
                }
            }
            val singlePendingMedia = !deleted && !invalidated && !hasRenderedMedia && pendingVisualMedia.size == 1
            // A pending caption tag exists, but nothing is rendered and nothing is pending to
            // stand in for it.
            val pendingActionPlaceholder = !deleted &&
                !invalidated &&
                !hasRenderedMedia &&
                pendingAudioAttachments.isEmpty() &&
                pendingVisualMedia.isEmpty() &&
                pendingMediaCaption != null
            // This decides the layout below. With media or shared content, the header, reply and
            // attachments sit outside the bubble. Otherwise everything goes inside a single bubble
            // frame.
            val hasMediaHeaderActions = !deleted && !invalidated && (
                hasRenderedMedia ||
                    pendingAudioAttachments.isNotEmpty() ||
                    pendingVisualMedia.isNotEmpty() ||
                    pendingActionPlaceholder ||
                    sharedLocation != null ||
                    sharedUser != null
                )
            val openActionMenu = {
                if (!selectionMode && !textSelectionMode) {
                    // Clearing the anchor makes the menu open unanchored, as for the accessibility
                    // path. This does nothing while either selection mode is active.
                    longPressWindowPosition.value = null
                    longPressWindowY.value = null
                    onActionMenuOpenChange(true)
                }
            }
            val attachmentContent: @Composable ColumnScope.() -> Unit = {
                MessageAttachments(
                    sharedLocation,
                    sharedContact,
                    sharedUser,
                    appState,
                    deleted,
                    invalidated,
                    visualMedia,
                    item,
                    controller,
                    mine,
                    openActionMenu,
                    audioMedia,
                    otherMedia,
                    hasRenderedMedia,
                    pendingAudioAttachments,
                    pendingVisualMedia,
                    pendingActionPlaceholder,
                    record,
                    singlePhoto,
                )
            }
            // The order of these branches matters. A deleted or invalidated message always shows
            // displayedBody, even when it has media or shared content. Shared contacts, locations
            // and users show no text. A pending caption with nothing rendered yet shows no text.
            // With rendered media, only the raw latest text is shown, and only when it isn't
            // blank.
            val paintableText: String? = when {
                deleted || invalidated -> displayedBody
                sharedContact != null || sharedLocation != null || sharedUser != null -> null
                pendingMediaCaption != null && !hasRenderedMedia -> null
                hasRenderedMedia -> (editState?.latestText ?: record.plaintext).takeUnless { it.isBlank() }
                else -> displayedBody
            }
            val messageTextColor = if (paintableText != null) bubbleContentColor else colorScheme.onSurfaceVariant
            // Text selection ends on its own once nothing can be selected, for example after the
            // message is deleted.
            LaunchedEffect(textSelectionMode, paintableText) {
                if (textSelectionMode && paintableText == null) {
                    onTextSelectionModeChange(false)
                }
            }
            // The edit label appears only on live kind 9 messages. A count of 1 shows the plain
            // label, and higher counts show the number.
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
                MessageMetaRow(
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
            // null means not yet decided. The state resets when the message or its text changes.
            // textMeasured also resets when the column width changes.
            val textCanCollapse = remember(record.messageIdHex, paintableText) { mutableStateOf<Boolean?>(null) }
            val textMeasured = remember(record.messageIdHex, paintableText, bubbleColumnMaxWidth) { mutableStateOf<Boolean?>(null) }
            // Read more is never offered during text selection, so the full text stays selectable.
            val showReadMore = collapseLongMessages && !deleted && !invalidated && !textSelectionMode
            val readMoreLabel = stringResource(R.string.message_read_more)
            val readMoreStyle = SpanStyle(color = bubbleContentColor, fontWeight = FontWeight.Bold)
            val textContent: @Composable ColumnScope.() -> Unit = {
                MessageBodyText(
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
                    textMeasured,
                    plainTextSelectionModifier,
                    textCanCollapse,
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
            val senderHeader: @Composable (Boolean) -> Unit = { insideBubble ->
                MessageSenderHeader(
                    insideBubble,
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
                )
            }
            val replyContent: @Composable (Boolean) -> Unit = { insideBubble ->
                if (reply != null) {
                    // Tinting applies only inside a custom-coloured bubble. The card background
                    // turns transparent and its text takes the bubble's content colour.
                    val tinted = insideBubble && customBubbleColorActive
                    val mentionProfileRevision = appState.profileRevisionForCompose
                    // The lambda is rebuilt when the profile revision changes, so mention names in
                    // the preview refresh after profile updates.
                    val mentionDisplayName = remember(appState, mentionProfileRevision) {
                        { bech32: String -> appState.mentionDisplayName(bech32) }
                    }
                    ReplyPreviewCard(
                        senderTitleForReply(reply.sender, appState),
                        isOwnReplySender(reply.sender, appState),
                        reply.body,
                        reply.mediaKind,
                        {
                            // Taps on the preview are ignored during text selection.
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
                Column(
                    modifier = Modifier.offset { IntOffset(animatedSwipeOffset.value.roundToInt(), 0) },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                ) {
                    senderHeader(false)
                    replyContent(false)
                    attachmentContent()
                    // The frame wraps only real text. When there is none, textContent still runs
                    // without a frame.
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
                // The swipe offset moves the whole frame here, but only the outer column in the
                // branch above.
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
            // Visibility re-checks deleted and both selection modes, so the menu stays hidden even
            // if isActionMenuOpen is still true. Editing is limited to own kind 9 messages with a
            // non-blank id.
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
                { beginReply(readOnly, controller, record, onActionMenuOpenChange) },
                {
                    onActionMenuOpenChange(false)
                    // The reply target is cleared before editing starts, so reply and edit are
                    // never set together.
                    controller.setReplyingTo(null)
                    controller.setEditingMessageId(record.messageIdHex)
                },
                { openForwardSheet(forwardBody, onActionMenuOpenChange, forwardSheetOpen) },
                {
                    onActionMenuOpenChange(false)
                    onToggleSelection()
                },
                { startTextSelection(selectableTextLayouts, onActionMenuOpenChange, onTextSelectionModeChange, textSelectionSeeded) },
                { copyMessageText(clipboard, displayedBody, appState, onActionMenuOpenChange) },
                { openMessageInfo(onActionMenuOpenChange, infoSheetOpen) },
                { deleteMessageForMe(onActionMenuOpenChange, controller, record) },
                {
                    // The menu closes before the delete request, so any confirmation dialog opens
                    // on its own.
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
                val groupIdHex = controller.group.groupIdHex
                // editingRecord is null when no edit is in progress or the edited message is no
                // longer in the timeline.
                val editingRecord = controller.editingMessageId?.let { editingMessageId ->
                    controller.timeline.firstOrNull { it.record.messageIdHex == editingMessageId }?.record
                }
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
                        // Each action re-checks composerEnabled, even though the same flags
                        // disable the buttons.
                        if (composerEnabled) {
                            beginReply(readOnly, controller, record, onActionMenuOpenChange)
                        }
                    },
                    {
                        if (composerEnabled) {
                            expandedFullView.value = false
                            emojiPickerOpen.value = true
                        }
                    },
                    { copyMessageText(clipboard, displayedBody, appState, onActionMenuOpenChange) },
                    {
                        // Editing depends only on readOnly, not on the composer gate.
                        if (!readOnly) {
                            expandedFullView.value = false
                            controller.setReplyingTo(null)
                            controller.setEditingMessageId(record.messageIdHex)
                        }
                    },
                    {
                        if (composerEnabled) {
                            expandedFullView.value = false
                            requestDeleteForEveryone(
                                canDeleteForEveryone,
                                mine,
                                controller,
                                moderatorDeleteConfirmationOpen,
                                appState,
                                record,
                            )
                        }
                    },
                    { expandedFullView.value = false },
                ) {
                    MessageFullScreenComposer(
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
            // The picker never opens for read-only rows, even when the flag is set.
            if (emojiPickerOpen.value && !readOnly) {
                // This flag restores the expanded picker after customizing reactions. Dismissing
                // or picking clears it.
                val pickerExpanded = restoreReactionPickerExpanded.value
                // Emojis already used on this message are passed to the sheet.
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
            if (customizeReactionsOpen.value) {
                CustomizeReactionsDialog(
                    quickReactionEmojis,
                    { closeCustomizeToReactionSheet(customizeReactionsOpen) },
                    { choices ->
                        onQuickReactionsSave(choices)
                        closeCustomizeToReactionSheet(customizeReactionsOpen)
                    },
                    onQuickReactionsReset,
                )
            }
            // History needs an edit state. Without one the sheet stays closed even if the flag is
            // set.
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
            // Forwarding needs a body. Without one the sheet stays closed even if the flag is set.
            if (forwardSheetOpen.value && forwardBody != null) {
                ForwardMessageSheet(
                    appState,
                    forwardBody,
                    record.groupIdHex,
                    { forwardSheetOpen.value = false },
                    { targetGroupIds -> appState.forwardText(targetGroupIds, forwardBody) },
                )
            }
            if (moderatorDeleteConfirmationOpen.value) {
                ConfirmDialog(
                    stringResource(R.string.confirm_delete_member_message_title, appState.displayName(record.sender)),
                    stringResource(R.string.confirm_delete_member_message_message),
                    stringResource(R.string.delete_for_everyone),
                    {
                        confirmModeratorDelete(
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
            // A message with no entry in the reaction map counts as having no reactions.
            val reactionSummaries = controller.reactions[record.messageIdHex] ?: emptyList()
            if (reactionSummaries.isNotEmpty() && !deleted) {
                Box(
                    modifier = Modifier
                        .align(if (mine) Alignment.End else Alignment.Start)
                        .padding(if (mine) PaddingValues(end = 10.dp) else PaddingValues(start = 10.dp))
                        // The chip overlaps the bubble above it by 6dp.
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            val overlap = 6.dp.roundToPx()
                            // Reported height drops by the overlap so the next row follows right
                            // under the visible part of the chip. It is clamped at zero so a chip
                            // shorter than the overlap never gets a negative height.
                            val height = (placeable.height - overlap).coerceAtLeast(0)
                            layout(placeable.width, height) {
                                // The content is drawn `overlap` pixels above the box's own top,
                                // so the chip's upper part sits over the bubble above. With a 28px
                                // chip and 6dp equal to 12px, the box reports 16px of height and
                                // places the chip at y = -12.
                                placeable.place(0, -overlap)
                            }
                        },
                ) {
                    ReactionSummaryChip(reactionSummaries, { reactionSheetOpen.value = true })
                }
            }
            if (reactionSheetOpen.value) {
                val reactionSummary = item.projected?.reactions
                // Participants are recomputed whenever the reaction summaries change.
                val participants = remember(record.messageIdHex, reactionSummary, reactionSummaries) {
                    controller.reactionParticipantsFor(record.messageIdHex)
                }
                // The effect is keyed on emptiness, so it runs only when the list becomes empty or
                // non-empty. It closes the sheet after the last reaction is removed.
                LaunchedEffect(participants.isEmpty()) {
                    if (participants.isEmpty()) reactionSheetOpen.value = false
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
    // The overlay is drawn after the row and fills the whole parent, so in selection mode it takes
    // every tap. When the row is not batch-selectable, the click is disabled.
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
