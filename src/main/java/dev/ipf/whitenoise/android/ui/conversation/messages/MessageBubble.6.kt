package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import kotlin.math.ceil

// Body column of a message bubble: the markdown or plain-text body with its collapse and
// read-more handling, the footer layout, and the retry and discard buttons for failed sends.

private const val MESSAGE_MARKDOWN_COLLAPSE_MAX_LINES = 18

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
    selectableTextLayouts: SnapshotStateMap<Any, Any>,
    plainTextLayoutKey: Any,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: (Any?, Any?, Any?) -> Unit,
    markdownLinkLayoutReporter: (Any?, Any?, Any?, Any?) -> Unit,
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
        // Collapse height is 18 body lines, e.g. a 24sp line height at density 2.0 gives 48px, so
        // 864px or 432dp.
        val lineHeightPx = with(density) { MaterialTheme.typography.bodyLarge.lineHeight.toPx() }
        val maxBodyHeightPx = MESSAGE_MARKDOWN_COLLAPSE_MAX_LINES * lineHeightPx
        val maxBodyHeightDp = with(density) { maxBodyHeightPx.toDp() }
        // Reset to false whenever the message id, the shown text or the column width changes, so
        // each new text or width starts uncollapsed.
        val markdownOverflowsState =
            remember(record.messageIdHex, bodyTextToRender, bubbleColumnMaxWidth) {
                mutableStateOf(false)
            }
        // Markdown and plain text use separate overflow checks, and at most one of them can be
        // true because each requires the opposite value of renderMarkdownBody.
        val collapseMarkdown = renderMarkdownBody && collapsible && markdownOverflowsState.value
        // Plain text collapses only once a full layout exists, clips visually and has more than 18
        // lines. While the layout is still null, the body is shown uncollapsed.
        val plainTextOverflows =
            if (!renderMarkdownBody && collapsible) {
                val result = bodyFullLayoutState.value
                result != null && result.hasVisualOverflow &&
                    result.lineCount > MESSAGE_MARKDOWN_COLLAPSE_MAX_LINES
            } else {
                false
            }
        val collapsedBody = collapseMarkdown || plainTextOverflows
        val messageBody: @Composable () -> Unit = {
            MessageBodyContent(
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
                clipboard,
                onActionMenuOpenChange,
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
            ReadMoreFooter(readMoreStyle, readMoreLabel, expandedFullViewState)
        }
        val bodyModifier = Modifier.align(Alignment.Start)
        // A collapsed body takes the read-more footer and ignores the last-line position, since
        // its last visible line is not the text's last line.
        if (collapsedBody) {
            BubbleCollapsedFooterLayout(readMoreFooter, inlineFooter, bodyModifier) {
                selectableMessageBody()
            }
        } else {
            val lastLine = lastLineLayoutState.value
            // Right edge of the last text line, so the footer can sit beside it.
            val lastLineRight =
                if (lastLine != null) {
                    // An empty layout has no last line, and reading line -1 would fail, so it
                    // yields null like a missing layout.
                    if (lastLine.lineCount > 0) {
                        // Rounds up to whole pixels so the footer never overlaps the text, e.g.
                        // 120.3 becomes 121.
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
        // Own messages put the footer on the end side and others on the start side.
        Box(modifier = Modifier.align(if (mine) Alignment.End else Alignment.Start)) {
            inlineFooter()
        }
    }
    // Retry and discard appear only on the sender's own failed messages, below the body.
    if (mine && item.status == MessageStatus.Failed) {
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons are disabled in text selection mode, so taps while selecting do not
            // resend or discard.
            IconButton(
                onClick = { retryFailedSend(appState, controller, item) },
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
