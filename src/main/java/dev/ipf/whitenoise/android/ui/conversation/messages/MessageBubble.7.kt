package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.MarkdownMessageBody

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
    selectableTextLayouts: SnapshotStateMap<Any, TextLayoutResult>,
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
    var markdownOverflows by markdownOverflowsState
    var lastLineLayout by lastLineLayoutState
    var bodyFullLayout by bodyFullLayoutState
    if (renderMarkdownBody) {
        Box(
            modifier =
                Modifier
                    .onSizeChanged {
                        // The flag is only ever set to true here, never back to false, so once the
                        // Markdown body has overflowed it stays marked as overflowing.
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
            // Stays null until members are loaded. Because controller.members is not a key, member
            // changes after loading are not picked up unless the message id or the load flag
            // changes.
            val rosterMembers =
                remember(record.messageIdHex, controller.membersLoaded) {
                    if (controller.membersLoaded) controller.members else null
                }
            // The lambda is rebuilt only when appState or the roster changes, and is null while
            // the roster is unloaded.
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
        // Throws if no full layout is stored yet. Only the unclipped branch below writes
        // bodyFullLayout.
        val layout = bodyFullLayout!!
        // Collapsed: the text is cut at the end of line 17 of its full layout.
        val clippedText =
            remember(bodyTextToRender, layout) {
                // The line index is zero-based, so index 17 keeps the first 18 lines. visibleEnd =
                // true leaves out trailing whitespace at that line's end.
                clippedMessageBodyText(bodyTextToRender, layout.getLineEnd(17, visibleEnd = true))
            }
        Text(
            text = clippedText,
            modifier = plainTextSelectionModifier,
            style = MaterialTheme.typography.bodyLarge,
            onTextLayout = { result ->
                plainTextLayoutTracker.onTextLayout(result)
                lastLineLayout = result
                if (textSelectionMode) {
                    // Layouts are registered only in selection mode. The fixed key makes each new
                    // layout replace the previous one.
                    selectableTextLayouts[plainTextLayoutKey] = result
                }
            },
        )
    } else {
        Text(
            text = bodyTextToRender,
            modifier = plainTextSelectionModifier,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = if (collapsible) 19 else Int.MAX_VALUE,
            onTextLayout = { result ->
                plainTextLayoutTracker.onTextLayout(result)
                lastLineLayout = result
                bodyFullLayout = result
                if (textSelectionMode) {
                    selectableTextLayouts[plainTextLayoutKey] = result
                }
            },
        )
    }
}
