/*
 * Builds the message composer shown under a conversation, and the notice that replaces it for
 * removed members. The text lives in a TextFieldValue delegated to the caller's text state. Each
 * change is reported as a draft except while editing. Sending hands the text to onSend with a
 * callback that clears the field only once the send is accepted. Edit mode swaps in the message's
 * text and later restores the earlier text from a stored baseline. The emoji pane takes the
 * keyboard's place, and closing it runs a three-step sequence driven by one state value, while
 * attachments open a bottom sheet listing only the actions whose callbacks were supplied.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.audio.VoiceRecordingController
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.core.ReplyMediaKind
import dev.ipf.whitenoise.android.core.replyMediaKind
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.EnterKeyBehavior
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.replies.ReplyPreviewCard
import dev.ipf.whitenoise.android.ui.conversation.replies.isOwnReplySender
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply
import dev.ipf.whitenoise.android.ui.theme.amoledSheetContainerColor
import java.io.File

/**
 * Request code passed with the microphone permission request.
 */
private const val RECORD_PERMISSION_REQUEST = 0x10A

/** Height of the inline emoji pane when the keyboard height is not known. */
private val DefaultEmojiPaneHeight = 280.dp

/**
 * The conversation's message composer: the reply or edit strip, the mention picker, the text
 * pill (emoji and attachment buttons), send / record, the inline emoji pane and the attachment
 * sheet. The text lives in [textState], so it survives the full-screen message view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposerBar(
    replyingTo: AppMessageRecordFfi?,
    messageTextCopy: MessageTextCopy,
    onClearReply: () -> Unit,
    onSend: (String, () -> Unit) -> Unit,
    initialText: String,
    onDraftChanged: (String) -> Unit,
    groupIdHex: String,
    editingMessageId: String?,
    editingText: String?,
    onCancelEdit: () -> Unit,
    appState: WhiteNoiseAppState,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    enterKeyBehavior: EnterKeyBehavior,
    textState: ComposerTextState,
    composerFocus: FocusRequester = remember { FocusRequester() },
    onComposerFocusChanged: (Boolean) -> Unit = {},
    onPickFromGallery: (() -> Unit)? = null,
    onPickDocument: (() -> Unit)? = null,
    onShareLocation: (() -> Unit)? = null,
    onShareContact: (() -> Unit)? = null,
    onShareUser: (() -> Unit)? = null,
    onPasteImageUris: ((List<Uri>) -> Unit)? = null,
    voiceRecordingController: VoiceRecordingController? = null,
    onVoiceRecorded: ((File) -> Unit)? = null,
    attachmentSheet: ComposerAttachmentSheetState = remember { ComposerAttachmentSheetState() },
) {
    // Reads and writes go through the delegated state held by textState, so every assignment to
    // value below updates that shared state rather than a local copy.
    var value by textState.valueState
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Needed to turn the keyboard's bottom inset, which arrives in pixels, into Dp for the emoji
    // pane's height.
    val density = LocalDensity.current
    // The stored draft fills an empty composer once per chat.
    LaunchedEffect(groupIdHex) {
        // The empty check keeps text already held in textState, for example after the full-screen
        // message view, from being overwritten by the stored draft.
        if (value.text.isEmpty() && initialText.isNotEmpty()) {
            value = TextFieldValue(initialText, TextRange(initialText.length))
        }
    }
    // Entering edit mode keeps what was typed (the pre-edit baseline) and shows the message's
    // text; leaving it brings the baseline back.
    LaunchedEffect(editingMessageId) {
        if (editingMessageId != null && editingText != null) {
            // The baseline is saved only when none is stored, so switching straight from editing
            // one message to editing another still returns to the original typed text rather than
            // the first message's text.
            if (textState.preEditState.value == null) textState.preEditState.value = value
            value = TextFieldValue(editingText, TextRange(editingText.length))
        } else {
            // With no baseline stored, leaving edit mode leaves the field unchanged.
            textState.preEditState.value?.let { value = it }
            textState.preEditState.value = null
        }
    }
    // Keyed on the sheet state object, so passing a different state object disposes the handler
    // set up for the old one and sets one up for the new one.
    DisposableEffect(attachmentSheet) { AttachmentSheetDisposable(attachmentSheet) }
    var emojiPaneOpen by remember { mutableStateOf(false) }
    var paneRestoreStep by remember { mutableStateOf<ComposerPaneRestoreStep?>(null) }
    // Remembered across openings, so once the pane has been matched to the keyboard it keeps that
    // height the next time it opens, instead of returning to the 280dp default.
    val paneHeight = remember { Animatable(DefaultEmojiPaneHeight, Dp.VectorConverter) }
    // Read during composition so the restore effect below can query the current keyboard height
    // when it runs.
    val imeInsets = WindowInsets.ime
    // Handing back from the emoji pane to the keyboard: hold the pane, grow or shrink it to the
    // keyboard's height, then swap it out, so the composer does not jump.
    LaunchedEffect(paneRestoreStep) {
        // Each step assigns the next one, which relaunches this effect, so the steps run in order:
        // HOLD, then MATCH_PANE_TO_KEYBOARD, then SWAP_TO_KEYBOARD, then idle (null).
        when (paneRestoreStep) {
            ComposerPaneRestoreStep.HOLD -> {
                // requestFocus can throw when the requester is not yet attached to a field; the
                // failure is swallowed so the sequence still advances.
                runCatching { composerFocus.requestFocus() }
                keyboard?.show()
                paneRestoreStep = ComposerPaneRestoreStep.MATCH_PANE_TO_KEYBOARD
            }
            ComposerPaneRestoreStep.MATCH_PANE_TO_KEYBOARD -> {
                val imeHeight = with(density) { imeInsets.getBottom(density).toDp() }
                // When the keyboard inset is still zero, the pane keeps its current height and the
                // sequence moves on anyway.
                if (imeHeight > 0.dp) paneHeight.animateEmojiPaneHeight(imeHeight)
                paneRestoreStep = ComposerPaneRestoreStep.SWAP_TO_KEYBOARD
            }
            ComposerPaneRestoreStep.SWAP_TO_KEYBOARD -> {
                // Closing the pane also brings back imePadding on the outer column, so the
                // keyboard's inset takes over the space the pane held.
                emojiPaneOpen = false
                paneRestoreStep = null
            }
            null -> Unit
        }
    }
    // Taken once per composition, so the send callback below sees the mode that was current when
    // send was tapped.
    val editing = editingMessageId != null
    fun updateText(next: TextFieldValue) {
        value = next
        // Edits are kept out of the draft, so the saved draft stays the text that was typed before
        // editing began.
        if (!editing) onDraftChanged(next.text)
    }
    fun send() {
        val text = value.text
        // Blank or whitespace-only text never reaches onSend, which matches the send button only
        // showing for non-blank text.
        if (text.isBlank()) return
        // The field is cleared only inside the callback, so a send the caller does not accept
        // leaves the text in place for another try.
        onSend(text) {
            // Accepted: the field empties (an edit hands back the pre-edit text through the
            // effect above once the controller leaves edit mode).
            if (editing) {
                value = TextFieldValue("")
            } else {
                value = TextFieldValue("")
                onDraftChanged("")
            }
        }
    }
    // Rebuilt on every composition from the current parameters; nothing about the picker is
    // remembered here.
    val mentionPicker = ConversationMentionPickerState(
        enabled = mentionPickerEnabled,
        candidates = mentionCandidates,
    )
    val mentionQuery = if (mentionPicker.enabled) {
        // The query is taken at the caret's end position, so the picker reacts to the word being
        // typed where the cursor is, not anywhere in the text.
        MentionComposer.mentionQuery(value.text, value.selection.end)
    } else {
        null
    }
    // A candidate matches by display name anywhere in it, or by npub prefix, both ignoring case.
    // An empty query matches every candidate, since every string contains the empty string. A null
    // query, meaning the picker is disabled or there is no mention at the caret, yields no
    // matches.
    val mentionMatches = mentionQuery?.let { query ->
        mentionPicker.candidates.filter { it.displayName.contains(query, ignoreCase = true) || it.npub.startsWith(query, ignoreCase = true) }
    }.orEmpty()

    // imePadding is dropped while the pane is open, because the pane itself fills the keyboard's
    // space and padding for both would double the gap.
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().then(if (emojiPaneOpen) Modifier else Modifier.imePadding())) {
        // Edit mode takes precedence: while editing, the reply preview is hidden even if a reply
        // target is set.
        if (editing) {
            Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.Edit, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(stringResource(R.string.editing_message), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                    IconButton(onClick = onCancelEdit) { Icon(Icons.Filled.Close, stringResource(R.string.cancel_edit)) }
                }
            }
        } else if (replyingTo != null) {
            Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                ReplyPreviewCard(
                    senderTitle = senderTitleForReply(replyingTo.sender, appState),
                    isOwn = isOwnReplySender(replyingTo.sender, appState),
                    body = MessageProjector.displayBody(replyingTo, messageTextCopy),
                    mediaKind = MediaReferenceParser.parseAllImetaTags(replyingTo.tags).firstOrNull()?.replyMediaKind() ?: ReplyMediaKind.None,
                    onClick = null,
                    onDismiss = onClearReply,
                    mentionDisplayName = { appState.mentionDisplayName(it) },
                )
            }
        }
        if (mentionMatches.isNotEmpty()) {
            Surface(tonalElevation = 2.dp) {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
                    // Keyed by account id, so each member's row keeps its identity as the filtered
                    // list changes.
                    items(mentionMatches, key = { it.accountIdHex }) { candidate ->
                        ListItem(
                            modifier = Modifier.clickable {
                                val inserted = MentionComposer.insertMention(value.text, value.selection.end, candidate)
                                // Goes through updateText so the inserted mention is also saved to
                                // the draft when not editing.
                                updateText(TextFieldValue(inserted.text, TextRange(inserted.cursor)))
                            },
                            headlineContent = { Text(candidate.displayName) },
                            supportingContent = { Text(stringResource(R.string.mention_picker_member)) },
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ComposerPill(
                textFieldValue = value,
                composerFocus = composerFocus,
                emojiPickerOpen = emojiPaneOpen,
                onValueChange = ::updateText,
                onEmojiPickerToggle = {
                    if (emojiPaneOpen) {
                        // Closing does not simply flip the flag; it starts the restore sequence,
                        // and the pane stays until its last step.
                        paneRestoreStep = ComposerPaneRestoreStep.HOLD
                    } else {
                        // The keyboard is hidden before the pane opens, so the two are not shown
                        // together.
                        keyboard?.hide()
                        emojiPaneOpen = true
                    }
                },
                onAttachmentsToggle = { if (attachmentSheet.isOpen) attachmentSheet.dismiss() else attachmentSheet.open() },
                attachmentSheetOpen = attachmentSheet.isOpen,
                onPickFromGallery = onPickFromGallery,
                onPickDocument = onPickDocument,
                modifier = Modifier.weight(1f),
                hasLocationShare = onShareLocation != null,
                hasUserShare = onShareUser != null,
                hasContactShare = onShareContact != null,
                highlightMentionChips = mentionPickerEnabled,
                mentionCandidates = mentionCandidates,
                enterKeyBehavior = enterKeyBehavior,
                onImeSend = ::send,
                onPasteImageUris = onPasteImageUris,
                onComposerFocusChanged = onComposerFocusChanged,
            )
            val recording = voiceRecordingController?.isRecording == true
            // Typed text takes priority: whenever the text is non-blank the send button shows,
            // even during a recording. The mic button needs both a recording controller and a
            // callback; without them nothing is shown in this slot.
            when {
                value.text.isNotBlank() -> IconButton(onClick = ::send) {
                    Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.send), tint = MaterialTheme.colorScheme.primary)
                }
                voiceRecordingController != null && onVoiceRecorded != null -> IconButton(onClick = {
                    if (recording) {
                        val file = voiceRecordingController.stop()
                        // stop() returning null is reported to the user with the too-short
                        // message, and no file is handed on.
                        if (file != null) onVoiceRecorded(file) else appState.present(R.string.voice_message_too_short)
                    } else if (
                        context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The microphone permission is asked for; recording starts on the next tap.
                        (context as? Activity)?.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), RECORD_PERMISSION_REQUEST)
                        appState.present(R.string.voice_message_permission_denied, isError = true)
                    } else if (!voiceRecordingController.start()) {
                        // start() returning false means recording did not begin; the user sees the
                        // failure message and the icon stays a microphone.
                        appState.present(R.string.voice_message_failed, isError = true)
                    }
                }) {
                    Icon(
                        if (recording) Icons.Filled.Stop else Icons.Filled.Mic,
                        stringResource(if (recording) R.string.voice_message_release_to_send else R.string.voice_message_record),
                        tint = if (recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        if (emojiPaneOpen) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(paneHeight.value)
                    // Taps between emoji stop here instead of reaching the timeline underneath.
                    .pointerInput(Unit, ConsumePointerEventsHandler),
            ) {
                LazyVerticalGrid(columns = GridCells.Adaptive(44.dp), modifier = Modifier.fillMaxWidth()) {
                    // Every category is flattened into one grid, and only the first element of
                    // each pair, the emoji string, is shown and inserted.
                    items(EMOJI_CATEGORIES.flatMap { it.emojis }.map { it.first }) { emoji ->
                        Box(
                            modifier = Modifier.size(44.dp).clickable {
                                // min and max are used because a selection can run backward, with
                                // start after end.
                                val start = value.selection.min
                                val end = value.selection.max
                                val text = value.text.replaceRange(start, end, emoji)
                                // The caret lands just after the inserted emoji, counted in UTF-16
                                // units. For example, selecting 3..8 in "hi there" and choosing an
                                // emoji two units long gives "hi " plus the emoji, with the caret
                                // at 5.
                                updateText(TextFieldValue(text, TextRange(start + emoji.length)))
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(emoji, fontSize = 24.sp)
                        }
                    }
                }
            }
        }
    }
    if (attachmentSheet.isOpen) {
        // Shown while the sheet state reports open; a tap outside or a swipe down calls dismiss on
        // the same state.
        ModalBottomSheet(onDismissRequest = { attachmentSheet.dismiss() }, containerColor = amoledSheetContainerColor()) {
            Text(
                stringResource(R.string.attach_options),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            fun pick(action: () -> Unit) {
                // The sheet is dismissed before the action runs, so it is already closing when a
                // picker or share screen opens.
                attachmentSheet.dismiss()
                action()
            }
            // Each row appears only when its callback was supplied. With none supplied, the sheet
            // holds just the title and the bottom spacer.
            onPickFromGallery?.let { AttachmentOption(Icons.Filled.PhotoLibrary, R.string.attach_gallery) { pick(it) } }
            onPickDocument?.let { AttachmentOption(Icons.Filled.Description, R.string.attach_document) { pick(it) } }
            onShareLocation?.let { AttachmentOption(Icons.Filled.LocationOn, R.string.attach_location) { pick(it) } }
            onShareContact?.let { AttachmentOption(Icons.Filled.Contacts, R.string.attach_contact) { pick(it) } }
            onShareUser?.let { AttachmentOption(Icons.Filled.Person, R.string.attach_user) { pick(it) } }
            // Empty space so the last option does not sit against the sheet's bottom edge.
            Box(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun AttachmentOption(icon: ImageVector, labelRes: Int, onClick: () -> Unit) {
    // The icon has no content description, since the row's label already names the action.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { Icon(icon, null) },
        headlineContent = { Text(stringResource(labelRes)) },
    )
}

/** Shown instead of the composer once the user is no longer a member of the group. */
@Composable
fun RemovedMemberComposerNotice() {
    // Uses the same surface color as the edit strip and, like the composer, pads its text for the
    // navigation bar.
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.you_are_no_longer_a_member),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.navigationBarsPadding().padding(16.dp),
        )
    }
}
