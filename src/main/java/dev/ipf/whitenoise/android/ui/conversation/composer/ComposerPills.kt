/*
 * Draws the message composer as a rounded pill holding an emoji/keyboard toggle, a text field of
 * up to five lines, and an attachment toggle. The caller owns the text value, the focus requester
 * and the open/closed flags. This composable reports edits, focus changes, sends and pasted images
 * back through callbacks. Pasted images go through a content receiver that pulls image URIs out of
 * the clip and hands back any other items. When mention highlighting is on, a visual
 * transformation shows chips rendered by MentionComposer instead of the stored text and maps
 * cursor offsets between the two forms.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.content.hasMediaType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.clipDescription
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.state.EnterKeyBehavior
import dev.ipf.whitenoise.android.ui.conversation.media.receiveContentImageUriOrNull
import dev.ipf.whitenoise.android.ui.conversation.media.safeGetType
import dev.ipf.whitenoise.android.ui.theme.amoledSurfaceBorderStroke

/**
 * The attachment button appears only when a gallery or document callback is non-null or one of the
 * has* flags is true. Enter sends the message only when enterKeyBehavior is SendMessage.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ComposerPill(
    textFieldValue: TextFieldValue,
    composerFocus: FocusRequester,
    emojiPickerOpen: Boolean,
    onValueChange: (TextFieldValue) -> Unit,
    onEmojiPickerToggle: () -> Unit,
    onAttachmentsToggle: () -> Unit,
    attachmentSheetOpen: Boolean,
    onPickFromGallery: (() -> Unit)?,
    onPickDocument: (() -> Unit)?,
    modifier: Modifier = Modifier,
    hasCameraCapture: Boolean = false,
    hasLocationShare: Boolean = false,
    hasUserShare: Boolean = false,
    hasContactShare: Boolean = false,
    highlightMentionChips: Boolean = false,
    mentionCandidates: List<MentionComposer.Candidate> = emptyList(),
    enterKeyBehavior: EnterKeyBehavior = EnterKeyBehavior.SendMessage,
    onImeSend: () -> Unit = {},
    onPasteImageUris: ((List<Uri>) -> Unit)? = null,
    onComposerFocusChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // The listener below is remembered per context only, so it reads the callback through this
    // state holder and always calls the newest one without being rebuilt.
    val latestOnPasteImageUris = rememberUpdatedState(onPasteImageUris)
    val pasteImageReceiver = remember(context) {
        ReceiveContentListener { transferableContent ->
            val pasteHandler = latestOnPasteImageUris.value ?: return@ReceiveContentListener transferableContent
            // Clips without any image media type pass through untouched.
            if (!transferableContent.hasMediaType(MediaType.Image)) {
                transferableContent
            } else {
                val imageUris = ArrayList<Uri>()
                // consume keeps the items whose predicate returns true and returns the rest, or
                // null when every item was claimed. Only items that resolve to an image URI are
                // claimed.
                val remaining = transferableContent.consume { item ->
                    val imageUri = item.receiveContentImageUriOrNull(
                        clipDescription = transferableContent.clipMetadata.clipDescription,
                    ) { uri -> context.contentResolver.safeGetType(uri) }
                    // The URI is collected as a side effect, so claiming an item and reporting it
                    // stay in step.
                    if (imageUri != null) imageUris += imageUri
                    imageUri != null
                }
                // The handler is skipped when nothing resolved. distinct collapses repeats, so a
                // clip listing the same URI twice reports it once.
                if (imageUris.isNotEmpty()) pasteHandler(imageUris.distinct())
                remaining
            }
        }
    }
    val chipColor = MaterialTheme.colorScheme.primary
    // The lookup map is built only while highlighting is on. It is part of the key below, so new
    // candidates rebuild the transformation.
    val mentionCandidatesByNpub = remember(highlightMentionChips, mentionCandidates) {
        if (highlightMentionChips) MentionComposer.candidatesByNpub(mentionCandidates) else emptyMap()
    }
    // chipColor is a key so a theme change recolours the chips.
    val visualTransformation = remember(
        highlightMentionChips,
        chipColor,
        mentionCandidatesByNpub,
    ) {
        if (!highlightMentionChips) {
            VisualTransformation.None
        } else {
            VisualTransformation { input ->
                // Falls back to the plain text if the chip rendering fails.
                runCatching {
                    val rendered = MentionComposer.visualText(input.text, mentionCandidatesByNpub)
                    val transformedLength = rendered.text.length
                    val annotated = buildAnnotatedString {
                        append(rendered.text)
                        for (chip in rendered.ranges) {
                            // chip.transformed is inclusive, so end is last + 1. Both ends are
                            // clamped to the rendered text. For example, a range of 3..7 over five
                            // rendered characters styles 3 until 5.
                            val start = chip.transformed.first.coerceIn(0, transformedLength)
                            val end = (chip.transformed.last + 1).coerceIn(start, transformedLength)
                            // Ranges that clamp to zero width, such as 4..3, get no style.
                            if (end > start) {
                                addStyle(
                                    style = SpanStyle(
                                        color = chipColor,
                                        fontWeight = FontWeight.Medium,
                                        background = chipColor.copy(alpha = 0.12f),
                                    ),
                                    start = start,
                                    end = end,
                                )
                            }
                        }
                    }
                    // Each direction clamps its result to the length of the text it points into,
                    // so cursor and selection offsets stay in bounds even if the rendered mapping
                    // overshoots.
                    val mapping = object : OffsetMapping {
                        override fun originalToTransformed(offset: Int): Int =
                            rendered.originalToTransformed(offset).coerceIn(0, transformedLength)

                        override fun transformedToOriginal(offset: Int): Int =
                            rendered.transformedToOriginal(offset).coerceIn(0, input.text.length)
                    }
                    TransformedText(text = annotated, offsetMapping = mapping)
                }.getOrElse { TransformedText(text = input, offsetMapping = OffsetMapping.Identity) }
            }
        }
    }

    val amoledStroke = amoledSurfaceBorderStroke()
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = amoledStroke,
    ) {
        // Reports every focus change to the caller as a plain focused/unfocused flag. It is
        // remembered per callback so the modifier gets a stable lambda.
        val onRestoreFocus = remember(onComposerFocusChanged) {
            { state: FocusState -> onComposerFocusChanged(state.isFocused) }
        }
        // Enter without Shift sends the message when that behavior is selected.
        val onComposerKey = remember(enterKeyBehavior, onImeSend) {
            { keyEvent: KeyEvent ->
                if (
                    keyEvent.type == KeyEventType.KeyDown &&
                    (keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter) &&
                    !keyEvent.isShiftPressed &&
                    enterKeyBehavior == EnterKeyBehavior.SendMessage
                ) {
                    // onPreviewKeyEvent runs before the text field sees the key, so returning true
                    // swallows the Enter and no newline is inserted.
                    onImeSend()
                    true
                } else {
                    // Shift+Enter, key-up events, other keys, and any Enter outside SendMessage
                    // mode fall through, so the field inserts a newline as usual.
                    false
                }
            }
        }
        // Handles the soft keyboard's Send action. It is wired only as onSend, which matches the
        // Send IME action chosen below.
        val onImeSendAction = remember(onImeSend) { { 
            _: KeyboardActionScope -> 
            onImeSend() 
        } }
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .padding(start = 4.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While the emoji picker is open, the same button shows a keyboard icon and label, so
            // one tap toggles between the two inputs.
            IconButton(
                onClick = onEmojiPickerToggle,
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = if (emojiPickerOpen) Icons.Filled.Keyboard else Icons.Filled.EmojiEmotions,
                    contentDescription = stringResource(
                        if (emojiPickerOpen) R.string.show_keyboard else R.string.open_emoji_picker,
                    ),
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Weight 1 gives the field all the width left between the two 36 dp buttons. The Box
            // lets the placeholder overlay the field at the same top-start corner.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Focus, paste receiving, focus reporting and key preview are all attached to this
                // field. The caller's composerFocus is what moves focus here.
                BasicTextField(
                    value = textFieldValue,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .contentReceiver(pasteImageReceiver)
                        .focusRequester(composerFocus)
                        .onFocusChanged(onRestoreFocus)
                        .onPreviewKeyEvent(onComposerKey),
                    textStyle = LocalTextStyle.current.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                    ),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        keyboardType = KeyboardType.Text,
                        imeAction = if (enterKeyBehavior == EnterKeyBehavior.SendMessage) {
                            // The keyboard shows a Send key only in SendMessage mode.
                            ImeAction.Send
                        } else {
                            // In other modes the IME's default action is used, and Enter stays a
                            // newline on both keyboards.
                            ImeAction.Default
                        },
                    ),
                    keyboardActions = KeyboardActions(
                        onSend = onImeSendAction,
                    ),
                    maxLines = 5,
                    visualTransformation = visualTransformation,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                )
                // The check uses the stored text, not the transformed text. The hint uses the same
                // 16 sp size so it lines up with where typed text begins.
                if (textFieldValue.text.isEmpty()) {
                    Text(
                        text = stringResource(R.string.message),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        style = LocalTextStyle.current.copy(fontSize = 16.sp),
                    )
                }
            }
            // The attachment toggle is dropped entirely when no attachment source is available,
            // and the text field then takes its width.
            if (
                onPickFromGallery != null
                || onPickDocument != null
                || hasCameraCapture
                || hasLocationShare
                || hasUserShare
                || hasContactShare
            ) {
                IconButton(
                    onClick = onAttachmentsToggle,
                    modifier = Modifier.size(36.dp),
                ) {
                    // While the attachment sheet is open, the button shows a close icon and label
                    // instead of the paperclip.
                    Icon(
                        imageVector = if (attachmentSheetOpen) Icons.Filled.Close else Icons.Filled.AttachFile,
                        contentDescription = stringResource(
                            if (attachmentSheetOpen) R.string.close else R.string.attach_options,
                        ),
                        modifier = Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
