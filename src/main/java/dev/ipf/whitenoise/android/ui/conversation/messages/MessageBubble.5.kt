package dev.ipf.whitenoise.android.ui.conversation.messages

import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.share.formatCoordinate
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser

private fun ColumnScope.openLocationInMaps(
    context: android.content.Context,
    sharedLocation: SharedLocation,
) {
    // Any failure to start the activity, such as no app handling the link, is swallowed, so the
    // tap does nothing instead of crashing.
    runCatching {
        // NEW_TASK is required when the context is not an Activity; without it, startActivity
        // throws.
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

private fun openProfile(
    appState: WhiteNoiseAppState,
    sharedUser: SharedUser,
) {
    appState.presentProfile(sharedUser.npub)
}

private fun retryUpload(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    appState.launchMutation { controller.retryUpload(item) }
}

private fun retryMessage(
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
    editedLabel: String,
    editState: EditState?,
    textSelectionMode: Boolean,
    editHistoryOpen: MutableState<Boolean>,
) {
    val displayTime = rememberedClockTime(record.recordedAt)
    // Delivery status is shown only on the user's own messages that are neither deleted nor
    // invalidated.
    val showStatus = mine && !deleted && !invalidated
    MessageInlineFooter(
        displayTime = displayTime,
        timestampColor = timestampColor,
        showStatus = showStatus,
        status = item.status,
        editedLabel = editedLabel,
        onEdited =
            if (editState != null && !textSelectionMode) {
                // Keyed on the state holder, so the lambda stays the same object across
                // recompositions and only changes if a different state holder is passed.
                remember(editHistoryOpen) {
                    {
                        setEditHistoryOpen(
                            editHistoryOpen,
                            true,
                        )
                    }
                }
            } else {
                // No handler is given while text selection is on or there is no edit history, so
                // tapping the label cannot open the history.
                null
            },
    )
}

private fun lastLineLayout(lastLineLayout: MutableState<TextLayoutResult?>): TextLayoutResult? = lastLineLayout.value

private fun setLastLineLayout(
    lastLineLayout: MutableState<TextLayoutResult?>,
    result: TextLayoutResult?,
) {
    // Writing to the MutableState recomposes anything that reads this layout.
    lastLineLayout.value = result
}

private fun bodyFullLayout(bodyFullLayout: MutableState<TextLayoutResult?>): TextLayoutResult? = bodyFullLayout.value

private fun setBodyFullLayout(
    bodyFullLayout: MutableState<TextLayoutResult?>,
    result: TextLayoutResult?,
) {
    bodyFullLayout.value = result
}
