/*
 * Builds the pieces of one chat message bubble in Compose: the padded content column, the resolved
 * media reference list, the attachment stack, the selectable text body, the read-more label and
 * the sender name. MessageAttachments splits rendering by attachment kind, showing one visual item
 * alone with an optional footer or several in a grid, and switches to pending or placeholder views
 * while own uploads are unconfirmed. The plain-text layout callbacks write each new
 * TextLayoutResult into caller-owned MutableState and the selection tracker before reporting it.
 * The action handlers close the open menu or expanded view first and then call the
 * ConversationController.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.PendingAttachment
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.media.MediaFileBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaImageBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaPendingPlaceholder
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVideoBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVisualGridBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVoiceBubble
import dev.ipf.whitenoise.android.ui.conversation.share.ContactMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.LocationMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.SharedContact
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser
import dev.ipf.whitenoise.android.ui.conversation.share.UserMessageBubble

/**
 * Vertical gap placed between each child of the bubble's content column.
 */
private val MessageColumnSpacing = 6.dp

/** Inner padded content column of the message bubble frame. */
@Composable
internal fun MessageBubbleFrameContent(
    mentionRailModifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding is chained after both given modifiers, so it insets only the children and sits
    // inside whatever those two modifiers size or draw.
    Column(
        modifier =
            mentionRailModifier
                .then(contentModifier)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(MessageColumnSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Children receive ColumnScope, so they can use weight and align against this column.
        content()
    }
}

/** Uses the per-message references when given, otherwise parses them from the message's imeta tags. */
@Composable
fun rememberMessageMediaReferences(
    tags: List<MessageTagFfi>,
    messageIdHex: String,
    perMessageMediaReferences: List<MediaAttachmentReferenceFfi>?,
): List<MediaAttachmentReferenceFfi> =
    remember(tags, messageIdHex, perMessageMediaReferences) {
        // The remember keys cover all three inputs, so parsing reruns only when one of them
        // changes. A non-null per-message list wins even when it is empty, and in that case the
        // imeta tags are not parsed.
        perMessageMediaReferences ?: MediaReferenceParser.parseAllImetaTags(tags)
    }

/**
 * Positions the long-press point in the shared bubble cluster row's window space.
 */
fun messageBubbleLongPressPositionInWindow(
    rowCoordinates: LayoutCoordinates,
    localPosition: Offset,
): Offset = rowCoordinates.localToWindow(localPosition)

// Column content of a message bubble: the shared location, contact and user bubbles, then the
// media, audio, file and pending attachments, and the pending placeholder.
@Composable
internal fun ColumnScope.MessageAttachments(
    item: TimelineMessage,
    mine: Boolean,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
    visualAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    audioAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    fileAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    invalidated: Boolean,
    deleted: Boolean,
    sharedLocation: SharedLocation?,
    sharedContact: SharedContact?,
    sharedUser: SharedUser?,
    onMediaLongPress: (() -> Unit)?,
    footerOnVisualMedia: Boolean,
    anyConfirmedMedia: Boolean,
    pendingAudio: List<IndexedValue<PendingAttachment>>,
    pendingVisualRefs: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    showPendingPlaceholder: Boolean,
) {
    // The shared location, contact and user bubbles are not gated on the deleted or invalidated
    // flags, unlike the media sections below.
    if (sharedLocation != null) {
        // The context is read only when a location is present and is captured by the maps
        // callback.
        val context = LocalContext.current
        LocationMessageBubble(
            location = sharedLocation,
            onShareToTagstr = { openLocationInMaps(context, sharedLocation) },
        )
    }
    if (sharedContact != null) {
        ContactMessageBubble(contact = sharedContact)
    }
    if (sharedUser != null) {
        UserMessageBubble(
            user = sharedUser,
            onOpenInTagstr = { openProfile(appState, sharedUser) },
        )
    }

    // Visual media takes one of two paths: a single item gets its own bubble with an optional
    // footer, and two or more go to the grid. For example, one video reference leads to
    // MediaVideoBubble, while three images lead to MediaVisualGridBubble.
    if (!deleted && !invalidated && visualAttachments.isNotEmpty()) {
        if (visualAttachments.size == 1) {
            // The index carried by the IndexedValue is passed on unchanged, so the bubble
            // identifies the attachment by that index and not by its place in this list.
            val (index, reference) = visualAttachments.first()
            // The Box stacks the footer overlay on top of the image or video instead of placing it
            // below.
            Box {
                // The video check runs on the reference itself; anything it rejects is drawn as an
                // image.
                if (MediaReferenceParser.isVideoMedia(reference)) {
                    MediaVideoBubble(
                        messageId = record.messageIdHex,
                        index = index,
                        reference = reference,
                        controller = controller,
                        appState = appState,
                        mine = mine,
                        onLongPress = onMediaLongPress,
                    )
                } else {
                    MediaImageBubble(
                        item = item,
                        reference = reference,
                        index = index,
                        controller = controller,
                        appState = appState,
                        mine = mine,
                        onLongPress = onMediaLongPress,
                    )
                }
                // Only the single-item path can carry the time and status footer; the grid branch
                // draws none here.
                if (footerOnVisualMedia) {
                    MediaFooterOverlay(
                        rememberedClockTime(record.recordedAt),
                        mine,
                        item.status,
                    )
                }
            }
        } else {
            // The grid receives the whole indexed list and the same long-press handler as single
            // items.
            MediaVisualGridBubble(
                item = item,
                references = visualAttachments,
                controller = controller,
                appState = appState,
                mine = mine,
                onLongPress = onMediaLongPress,
            )
        }
    }
    if (!deleted && !invalidated && audioAttachments.isNotEmpty()) {
        // Each audio attachment becomes a separate voice bubble, stacked with the column spacing.
        audioAttachments.forEach { (index, reference) ->
            MediaVoiceBubble(
                messageId = record.messageIdHex,
                index = index,
                reference = reference,
                controller = controller,
                appState = appState,
                mine = mine,
                onLongPress = onMediaLongPress,
            )
        }
    }
    if (!deleted && !invalidated && fileAttachments.isNotEmpty()) {
        // Files are listed one bubble per attachment, in list order.
        fileAttachments.forEach { (index, reference) ->
            MediaFileBubble(
                messageId = record.messageIdHex,
                index = index,
                reference = reference,
                controller = controller,
                appState = appState,
                mine = mine,
                onLongPress = onMediaLongPress,
            )
        }
    }
    // Pending own audio is shown through the voice bubble with a placeholder reference that
    // carries only the attachment's file name and media type.
    if (!deleted && !invalidated && !anyConfirmedMedia && pendingAudio.isNotEmpty()) {
        // This runs only while no confirmed media exists, so pending audio is not shown next to
        // its uploaded copy.
        pendingAudio.forEach { (index, pending) ->
            val reference =
                remember(record.messageIdHex, index, pending) {
                    // The remember keys keep the same placeholder object across recompositions
                    // until the message, index or pending entry changes. It has no locators, and
                    // its hash and nonce fields are empty.
                    MediaAttachmentReferenceFfi(
                        locators = emptyList(),
                        ciphertextSha256 = "",
                        plaintextSha256 = "",
                        nonceHex = "",
                        fileName = pending.fileName,
                        mediaType = pending.mediaType,
                        version = "encrypted-media-v1",
                        sourceEpoch = 0uL,
                        dim = null,
                        thumbhash = null,
                    )
                }
            // Pending attachments are always drawn as own media, whatever the caller's mine flag
            // says.
            MediaVoiceBubble(
                messageId = record.messageIdHex,
                index = index,
                reference = reference,
                controller = controller,
                appState = appState,
                mine = true,
                onLongPress = onMediaLongPress,
            )
        }
    }
    // Traced example: with status Failed, a single pending video gets pendingOverlay false, failed
    // true and the retry callback; with any other status it gets pendingOverlay true and no tap
    // handler.
    if (!deleted && !invalidated && !anyConfirmedMedia && pendingVisualRefs.isNotEmpty()) {
        // Pending images and videos: a failed send drops the pending overlay, and a single
        // failed video offers a tap to retry the upload.
        val mediaFailure = item.status == MessageStatus.Failed
        // The retry lambda is built on every pass but is handed only to a single failed video.
        val onRetryUpload: () -> Unit = { retryUpload(appState, controller, item) }
        // As with confirmed media, one pending item is shown alone and several go to the grid.
        if (pendingVisualRefs.size == 1) {
            val (index, reference) = pendingVisualRefs.first()
            Box {
                if (MediaReferenceParser.isVideoMedia(reference)) {
                    MediaVideoBubble(
                        messageId = record.messageIdHex,
                        index = index,
                        reference = reference,
                        controller = controller,
                        appState = appState,
                        mine = true,
                        onLongPress = onMediaLongPress,
                        pendingOverlay = !mediaFailure,
                        failed = mediaFailure,
                        onTapFailed = if (mediaFailure) onRetryUpload else null,
                    )
                } else {
                    // Pending images get only the overlay flag, with no failed state or
                    // tap-to-retry.
                    MediaImageBubble(
                        item = item,
                        reference = reference,
                        index = index,
                        controller = controller,
                        appState = appState,
                        mine = true,
                        onLongPress = onMediaLongPress,
                        pendingOverlay = !mediaFailure,
                    )
                }
                // Unlike the confirmed path, a single pending item always shows the footer,
                // without checking footerOnVisualMedia.
                MediaFooterOverlay(
                    rememberedClockTime(record.recordedAt),
                    mine = true,
                    status = item.status,
                )
            }
        } else {
            // The pending grid shows no footer and no failed state; only its overlay is turned off
            // on failure.
            MediaVisualGridBubble(
                item = item,
                references = pendingVisualRefs,
                controller = controller,
                appState = appState,
                mine = true,
                onLongPress = onMediaLongPress,
                pendingOverlay = !mediaFailure,
            )
        }
    }
    // The placeholder depends only on its flag and ignores the deleted, invalidated and
    // confirmed-media checks above.
    if (showPendingPlaceholder) {
        // The pending list is read from the controller by message id on each composition of this
        // branch.
        val pendings = controller.pendingAttachmentsList(record.messageIdHex)
        // The failed look is shown for any failed message, while retry needs the message to be own
        // as well.
        val failed = item.status == MessageStatus.Failed
        // Tap-to-retry is offered only on own failed messages.
        val onRetry =
            if (mine && item.status == MessageStatus.Failed) {
                { retryMessage(appState, controller, item) }
            } else {
                // With a null callback the placeholder has no retry action.
                null
            }
        // The placeholder gets the controller's pending list, not the indexed lists passed to this
        // function.
        MediaPendingPlaceholder(
            pendings = pendings,
            failed = failed,
            onRetry = onRetry,
        )
    }
}

// Layout callback of the plain-text body: keeps the last line layout and feeds the selection tracker.
internal fun onPlainTextLayout(
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    plainTextLayoutKey: Any,
    result: TextLayoutResult,
) {
    // The last-line state is updated first, then the tracker stores the result, so the readiness
    // check below sees the new layout.
    setLastLineLayout(lastLineLayoutState, result)
    plainTextLayoutTracker.layoutResult = result
    // The report step gets the selection mode flag and the layout map key and decides from them
    // and the tracker whether to record the layout.
    reportPlainTextLayoutIfReady(textSelectionMode, plainTextLayoutTracker, selectableTextLayouts, plainTextLayoutKey)
}

// Same as onPlainTextLayout, but also remembers the full body layout.
internal fun onPlainTextBodyLayout(
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    plainTextLayoutKey: Any,
    result: TextLayoutResult,
) {
    // The same order as onPlainTextLayout, with the full-body state written before the tracker is
    // updated.
    setLastLineLayout(lastLineLayoutState, result)
    setBodyFullLayout(bodyFullLayoutState, result)
    plainTextLayoutTracker.layoutResult = result
    // Both callbacks share one reporting step, so the selection map is filled the same way for
    // either text layout.
    reportPlainTextLayoutIfReady(textSelectionMode, plainTextLayoutTracker, selectableTextLayouts, plainTextLayoutKey)
}

// In text selection mode the body is wrapped in a selection container that copies through the given clipboard.
@Composable
internal fun SelectableMessageBody(
    textSelectionMode: Boolean,
    textSelectionClipboard: Clipboard,
    messageBody: @Composable () -> Unit,
    messageTextSelectionState: SelectionState,
) {
    // Outside text selection mode the body is composed directly, with no selection container
    // around it.
    if (textSelectionMode) {
        // The clipboard override applies only to this subtree, so copies from the selection go to
        // the supplied clipboard and other content keeps the outer one.
        CompositionLocalProvider(LocalClipboard provides textSelectionClipboard) {
            // The selection state passed in belongs to the caller, so the selection can be read or
            // cleared from outside this container.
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
internal fun ReadMoreLabel(
    readMoreStyle: SpanStyle,
    readMoreLabel: String,
    expandedFullViewState: MutableState<Boolean>,
) {
    // Only the color and font weight are taken from the span style; the other span attributes are
    // dropped and the body text style is used instead.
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

/**
 * Runs controller.retryMessage for the item inside appState.launchMutation, not on the calling
 * thread.
 */
internal fun retrySend(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    appState.launchMutation {
        controller.retryMessage(item)
    }
}

// Sender name above the message: tap opens the profile, long press opens the action menu.
@Composable
internal fun SenderName(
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
    // When showSenderAvatar is false nothing is drawn, so no name is shown and no name gestures
    // exist.
    if (showSenderAvatar) {
        // The click handler is disabled in text selection mode, so neither tap nor long press
        // reaches the profile or the menu there.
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
    // The sender is first turned into an npub through appState, and that value is passed to
    // presentProfile.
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
    // The menu opens only for a message that is not deleted and while neither selection mode is
    // active; otherwise the long press does nothing.
    if (!deleted && !selectionMode && !textSelectionMode) {
        // Both stored long-press coordinates are cleared before opening, so positions from an
        // earlier bubble press are not reused for the menu.
        longPressWindowPositionState.value = null
        longPressWindowYState.value = null
        onActionMenuOpenChange(true)
    }
}

internal fun onHideForMe(
    onActionMenuOpenChange: (Boolean) -> Unit,
    controller: ConversationController,
    record: AppMessageRecordFfi,
) {
    // The menu is closed before the hide request, so it does not stay open over a message that is
    // about to disappear.
    onActionMenuOpenChange(false)
    controller.hideMessageForMe(record.messageIdHex)
}

internal fun onExpandedHideForMe(
    readOnly: Boolean,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    expandedFullViewState: MutableState<Boolean>,
) {
    // In read-only mode nothing happens: the expanded view stays open and nothing is hidden.
    if (!readOnly) {
        // The expanded view is closed before the message is hidden.
        expandedFullViewState.value = false
        controller.hideMessageForMe(record.messageIdHex)
    }
}

internal fun onExpandedDeleteForEveryone(
    canUseExpandedComposer: Boolean,
    canDeleteForEveryone: Boolean,
    expandedFullViewState: MutableState<Boolean>,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpenState: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // Both flags must be true; canDeleteForEveryone is also passed on, where
    // requestDeleteForEveryone gets it together with mine and the moderator confirmation state.
    if (canUseExpandedComposer && canDeleteForEveryone) {
        // The full view is closed first, so any moderator confirmation that
        // requestDeleteForEveryone opens is not shown underneath it.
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
