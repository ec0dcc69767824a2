/*
 * Provides the screens a message can open. MessageFullScreenView is a full-width dialog with a
 * scrolling, selectable body, an action row and the conversation composer. editHistoryRows turns
 * the original text and the edit versions into numbered rows, which EditHistorySheet lists.
 * MessageInfoSheet builds copyable rows through InfoRow, formatting times with formatInstant.
 * ForwardMessageSheet keeps the search text and the chosen chat ids locally, then passes the ids
 * to onForward and dismisses itself.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.theme.amoledSheetContainerColor
import java.text.DateFormat
import java.util.Date

// The sheets a message opens: full-screen view ("read more"), edit history, message info and
// forward.

/**
 * The whole message on its own screen, selectable, with the row's actions and the conversation's
 * composer (the [composer] slot) at the bottom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageFullScreenView(
    senderName: String,
    senderHex: String,
    avatarUrl: String?,
    body: String,
    time: String,
    showStatus: Boolean,
    status: MessageStatus,
    canReply: Boolean,
    canReact: Boolean,
    canEdit: Boolean,
    canDelete: Boolean,
    onReply: () -> Unit,
    onReact: () -> Unit,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onHideForMe: () -> Unit,
    composer: @Composable () -> Unit,
) {
    // Turning off the platform default width lets the dialog cover the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                        }
                    },
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(senderName, senderHex, 32.dp, avatarUrl)
                            Spacer(Modifier.width(10.dp))
                            Text(senderName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                )
            },
            bottomBar = {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // Copy and hide-for-me are always offered. Reply, react, edit and delete
                        // depend on their flags.
                        if (canReply) IconButton(onClick = onReply) { ReplyIcon() }
                        if (canReact) IconButton(onClick = onReact) { EmojiPickerIcon() }
                        IconButton(onClick = onCopy) { ContentCopyIcon() }
                        if (canEdit) IconButton(onClick = onEdit) { EditIcon() }
                        // The hide button reuses the delete-for-me string as its content
                        // description.
                        IconButton(onClick = onHideForMe) { Icon(Icons.Filled.VisibilityOff, stringResource(R.string.delete_for_me)) }
                        if (canDelete) IconButton(onClick = onDelete) { DeleteIcon() }
                    }
                    // The composer sits in the bottom bar under the action row, so it stays fixed
                    // while the body scrolls.
                    composer()
                }
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                // SelectionContainer lets the user select and copy parts of the body text.
                SelectionContainer {
                    Text(text = body, style = MaterialTheme.typography.bodyLarge)
                }
                // The spacer's top padding acts as an 8 dp gap between the body and the footer.
                Spacer(Modifier.padding(top = 8.dp))
                // The Row is end-aligned in the column, which pushes the footer to the end edge.
                Row(modifier = Modifier.align(Alignment.End)) {
                    MessageInlineFooter(
                        displayTime = time,
                        timestampColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        showStatus = showStatus,
                        status = status,
                        editedLabel = null,
                        onEdited = null,
                    )
                }
            }
        }
    }
}

/** Rows of the edit history, newest first: each edit, then the original text. */
internal fun editHistoryRows(
    originalText: String,
    originalRecordedAt: ULong,
    editState: EditState,
): List<EditHistoryRow> {
    // Versions are sorted by recordedAt in ascending order; sortedBy is stable, so versions with
    // equal times keep their input order.
    val versions = editState.versions.sortedBy { it.recordedAt }
    val rows = ArrayList<EditHistoryRow>(versions.size + 1)
    // The original is always version 1. It is marked latest only when there are no edits.
    rows += EditHistoryRow(1, originalText, originalRecordedAt, isLatest = versions.isEmpty(), isOriginal = true)
    // Example: versions at times 30 and 10 sort to [10, 30] and become versions 2 and 3, and
    // version 3 is the latest.
    versions.forEachIndexed { index, version ->
        rows += EditHistoryRow(index + 2, version.text, version.recordedAt, isLatest = index == versions.lastIndex, isOriginal = false)
    }
    // asReversed gives a reversed view of rows, so the example comes out as version 3, then
    // version 2, then the original. The original always comes last, whatever its timestamp.
    return rows.asReversed()
}

/** The versions of an edited message. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditHistorySheet(
    originalText: String,
    originalRecordedAt: ULong,
    editState: EditState,
    onDismiss: () -> Unit,
) {
    // The rows are rebuilt only when one of the three keys changes by equality.
    val rows = remember(originalText, originalRecordedAt, editState) {
        editHistoryRows(originalText, originalRecordedAt, editState)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = amoledSheetContainerColor()) {
        Text(
            text = stringResource(R.string.edit_history),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        LazyColumn {
            // Version numbers run from 1 to the count of edits plus 1, so they are unique keys.
            items(rows, key = { it.versionNumber }) { row ->
                ListItem(
                    overlineContent = {
                        Text(
                            if (row.isOriginal) {
                                stringResource(R.string.edit_history_original)
                            } else {
                                stringResource(R.string.edit_history_version_label, row.versionNumber)
                            },
                        )
                    },
                    headlineContent = { Text(row.text) },
                    supportingContent = { Text(rememberedClockTime(row.recordedAt)) },
                )
            }
        }
    }
}

/**
 * The input is seconds, so it is multiplied by 1000 for Date: 90 becomes 90000 ms. The result is
 * formatted with the default locale and time zone.
 */
private fun formatInstant(seconds: ULong): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Date(seconds.toLong() * 1000L))

/** Who sent a message, when, its id and (for own messages) its delivery status; values copy on tap. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageInfoSheet(
    item: TimelineMessage,
    mine: Boolean,
    senderName: String,
    senderNpub: String,
    onDismiss: () -> Unit,
    onCopy: (String) -> Unit,
) {
    val record = item.record
    // A sent message reads as sent for the user's own messages and as received for other people's.
    val statusText = when (item.status) {
        MessageStatus.Sending -> stringResource(R.string.message_status_pending)
        MessageStatus.Sent -> stringResource(if (mine) R.string.message_status_sent else R.string.message_status_received)
        MessageStatus.Failed -> stringResource(R.string.message_status_failed)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = amoledSheetContainerColor()) {
        Text(
            text = stringResource(R.string.message_info),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // The row shows both the name and the npub, but a tap copies only the npub.
        InfoRow(stringResource(R.string.message_info_sender), "$senderName\n$senderNpub") { onCopy(senderNpub) }
        InfoRow(stringResource(R.string.message_info_message_id), record.messageIdHex) { onCopy(record.messageIdHex) }
        // Both labels show recordedAt. Only the label changes with mine.
        val sent = formatInstant(record.recordedAt)
        InfoRow(stringResource(if (mine) R.string.message_info_sent_at else R.string.message_info_created_at), sent) { onCopy(sent) }
        // The received-at row appears only for other people's messages, and a receivedAt of zero
        // gets no row.
        if (!mine && record.receivedAt != 0uL) {
            val received = formatInstant(record.receivedAt)
            InfoRow(stringResource(R.string.message_info_received_at), received) { onCopy(received) }
        }
        // The status row is shown only for the user's own messages.
        if (mine) InfoRow(stringResource(R.string.message_info_status), statusText) { onCopy(statusText) }
        Spacer(Modifier.padding(bottom = 16.dp))
    }
}

@Composable
private fun InfoRow(label: String, value: String, onClick: () -> Unit) {
    // The whole list item is the tap target for the copy action.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        overlineContent = { Text(label) },
        headlineContent = { Text(value) },
    )
}

/**
 * Picks chats to forward [body] to: the chat list without the source chat, filtered by a search
 * field, several at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardMessageSheet(
    appState: WhiteNoiseAppState,
    body: String,
    sourceGroupIdHex: String,
    onDismiss: () -> Unit,
    onForward: (List<String>) -> Unit,
) {
    // The context is needed for getQuantityString in the forward button's label.
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    // The chosen ids are remembered apart from the query, so chats picked earlier but hidden by a
    // later search are still forwarded.
    val chosen = remember { mutableStateListOf<String>() }
    // A null chatsController gives an empty list, which leads to the no-chats message. The source
    // chat is always left out.
    val chats = appState.chatsController?.forwardTargets().orEmpty()
        .filter { it.group.groupIdHex != sourceGroupIdHex }
    // The query is trimmed before matching, and a blank query shows every chat. For example, " ann
    // " matches the title "Joanna".
    val visible = chats.filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = amoledSheetContainerColor()) {
        Text(
            text = stringResource(R.string.forward_to),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        Text(
            text = body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(stringResource(R.string.forward_search_chats)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        )
        // The two empty cases get different messages: there are no chats at all, or no chat
        // matches the query.
        when {
            chats.isEmpty() -> Text(stringResource(R.string.forward_no_chats), Modifier.padding(16.dp))
            visible.isEmpty() -> Text(stringResource(R.string.forward_no_matches), Modifier.padding(16.dp))
            else -> LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                // The header is shown only when there is no search.
                if (query.isBlank()) item { RecentChatsHeader() }
                items(visible, key = { it.id }) { chat ->
                    val checked = chat.id in chosen
                    ListItem(
                        modifier = Modifier.clickable { if (checked) chosen.remove(chat.id) else chosen.add(chat.id) },
                        headlineContent = { Text(chat.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingContent = {
                            Checkbox(
                                checked = checked,
                                onCheckedChange = { if (it) chosen.add(chat.id) else chosen.remove(chat.id) },
                            )
                        },
                    )
                }
            }
        }
        HorizontalDivider()
        // The ids are copied with toList before onDismiss runs, so onForward gets a snapshot of
        // the picks.
        Button(
            onClick = {
                onForward(chosen.toList())
                onDismiss()
            },
            enabled = chosen.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            // The button names how many chats are picked, e.g. "Forward to 2 chats".
            Text(
                if (chosen.isEmpty()) {
                    stringResource(R.string.forward)
                } else {
                    // The count is passed twice: once to pick the plural form and once to fill the
                    // number into the text.
                    context.resources.getQuantityString(R.plurals.forward_to_chats_count, chosen.size, chosen.size)
                },
            )
        }
    }
}
