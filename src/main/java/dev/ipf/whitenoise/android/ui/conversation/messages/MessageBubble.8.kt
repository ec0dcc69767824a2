package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.InvitePreviewActionBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.RemovedMemberComposerNotice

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
    mentionCandidates: List<dev.ipf.whitenoise.android.state.MentionCandidate>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
) {
    when (composerGate) {
        // Reserves 64dp plus the navigation-bar and keyboard insets while the gate is pending.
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
                // A missing draft starts the composer with "".
                val storedDraft = appState.draftFor(groupIdHex).orEmpty()
                val editing = controller.editingMessageId
                // This is null when no record is being edited.
                val editingInitialText = editingRecord?.let(controller::displayedText)
                val enterKeyBehavior = appState.enterKeyBehavior
                // Remembering these lambdas keeps them the same across recompositions. They are
                // rebuilt only when their keys change.
                val clearReply = remember(controller) { { controller.setReplyingTo(null) } }
                val dispatchSend =
                    remember(appState, controller) {
                        { text: String, onAccepted: () -> Unit ->
                            sendComposerText(appState, controller, text, onAccepted)
                        }
                    }
                // Keyed on groupIdHex so that after a group change, drafts are saved under the new
                // group.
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

private fun sendComposerText(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    text: String,
    onAccepted: () -> Unit,
) {
    // The send runs inside launchMutation, and onAccepted is passed on to controller.send.
    appState.launchMutation { controller.send(text, onAccepted) }
}

private fun closeCustomizeToReactionSheet(customizeReactionsOpenDelegate: MutableState<Boolean>) {
    customizeReactionsOpenDelegate.value = false
}

private fun deleteMessageForModerator(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpenDelegate: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // The confirmation dialog closes first, so it closes even when no delete is launched.
    moderatorDeleteConfirmationOpenDelegate.value = false
    if (
        canDeleteForEveryone &&
        requiresModeratorDeleteConfirmation(
            mine = mine,
            selfIsAdmin = controller.isSelfAdmin(),
        )
    ) {
        // The delete runs only if deleting for everyone is allowed and the confirmation rule
        // applies.
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}

// Places the content shifted upwards by the overlap.
private fun placeWithOverlap(
    placeable: Placeable,
    overlap: Int,
    layout: Placeable.PlacementScope,
) {
    with(layout) {
        // A negative y moves the content up by overlap pixels. An overlap of 0 places it
        // unshifted.
        placeable.place(x = 0, y = -overlap)
    }
}

private fun addReaction(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    appState.launchMutation { controller.react(record, emoji) }
}

/**
 * Confirmation is needed only when an admin deletes someone else's message. Own messages never
 * need it.
 */
fun requiresModeratorDeleteConfirmation(
    mine: Boolean,
    selfIsAdmin: Boolean,
): Boolean = !mine && selfIsAdmin

/**
 * lineEnd is clamped to 0..length, so an out-of-range end never throws. For "abc  def" with
 * lineEnd 5 the result is "abc". A lineEnd of 50 keeps the whole text, with trailing whitespace
 * trimmed. A negative lineEnd gives "".
 */
fun clippedMessageBodyText(
    bodyText: String,
    lineEnd: Int,
): String = bodyText.substring(0, lineEnd.coerceIn(0, bodyText.length)).trimEnd()
