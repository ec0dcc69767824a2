package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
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

// Column content of a message bubble: the shared location, contact and user bubbles, then the
// media, audio, file and pending attachments, and the pending placeholder.
@Composable
internal fun ColumnScope.MessageBubbleContent(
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
    if (sharedLocation != null) {
        // The context is read here during composition, because composition locals cannot be read
        // inside the click callback.
        val context = LocalContext.current
        LocationMessageBubble(
            location = sharedLocation,
            onShareToTagstr = { shareLocationAction(this, context, sharedLocation) },
        )
    }
    if (sharedContact != null) {
        ContactMessageBubble(contact = sharedContact)
    }
    if (sharedUser != null) {
        UserMessageBubble(
            user = sharedUser,
            onOpenInTagstr = { shareUserAction(appState, sharedUser) },
        )
    }

    // Deleted or invalidated messages hide every attachment section. The shared location, contact
    // and user bubbles above are not gated by these flags.
    if (!deleted && !invalidated && visualAttachments.isNotEmpty()) {
        // A single visual attachment gets a full-size bubble that can carry the time and status
        // footer. Two or more go to the grid, which gets no footer here.
        if (visualAttachments.size == 1) {
            val (index, reference) = visualAttachments.first()
            Box {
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
                if (footerOnVisualMedia) {
                    MediaFooterOverlay(
                        rememberedClockTime(record.recordedAt),
                        mine,
                        item.status,
                    )
                }
            }
        } else {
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
        // Each entry passes the index carried by its IndexedValue, not its position in this
        // filtered list, so the bubble is addressed by that stored index.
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
        pendingAudio.forEach { (index, pending) ->
            val reference =
                remember(record.messageIdHex, index, pending) {
                    // Remembered on message id, index and pending entry, so recompositions reuse
                    // the same reference object. A new one is built only when one of those keys
                    // changes.
                    MediaAttachmentReferenceFfi(
                        nonce = emptyList(),
                        checksumSha256 = "",
                        url = "",
                        secretKey = "",
                        fileName = pending.fileName,
                        mediaType = pending.mediaType,
                        mediaKind = "encrypted-media-v1",
                        sizeBytes = 0u,
                        durationMs = null,
                        width = null,
                        height = null,
                    )
                }
            // Pending attachments are always drawn as own media, whatever the caller's mine flag.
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
    // Pending visuals show only while the message has no confirmed media. Once confirmed
    // attachments exist, they replace the pending previews instead of appearing beside them.
    if (!deleted && !invalidated && !anyConfirmedMedia && pendingVisualRefs.isNotEmpty()) {
        // Pending images and videos: a failed send drops the pending overlay, and a single
        // failed video offers a tap to retry the upload.
        val mediaFailure = item.status == MessageStatus.Failed
        // Only the single pending video receives this callback, and only when the send failed.
        // Pending images and the grid get no tap-to-retry, only the pending overlay switch.
        val onRetryUpload: () -> Unit = { retryUploadAction(appState, controller, item) }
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
                // Unlike confirmed media, the single pending visual always draws the footer, so
                // the sending or failed status stays visible over the preview.
                MediaFooterOverlay(
                    rememberedClockTime(record.recordedAt),
                    mine = true,
                    status = item.status,
                )
            }
        } else {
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
    if (showPendingPlaceholder) {
        // The pending list is fetched from the controller for this message id each time this block
        // composes.
        val pendings = controller.pendingAttachmentsList(record.messageIdHex)
        // The placeholder is marked failed for any failed message, but the retry callback below
        // exists only for own messages.
        val failed = item.status == MessageStatus.Failed
        // Tap-to-retry is offered only on own failed messages.
        val onRetry =
            if (mine && item.status == MessageStatus.Failed) {
                { retryPendingAction(appState, controller, item) }
            } else {
                null
            }
        MediaPendingPlaceholder(
            pendings = pendings,
            failed = failed,
            onRetry = onRetry,
        )
    }
}
