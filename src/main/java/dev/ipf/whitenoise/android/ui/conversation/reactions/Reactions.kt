package dev.ipf.whitenoise.android.ui.conversation.reactions

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.ReactionTally
import dev.ipf.whitenoise.android.state.ReactionParticipant
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.conversation.composer.EMOJI_CATEGORIES
import dev.ipf.whitenoise.android.ui.RecentEmojiPreferences
import dev.ipf.whitenoise.android.ui.theme.amoledSheetContainerColor

/**
 * The reactions under a message as one pill: each emoji with its count (own reactions
 * highlighted). A tap opens the reactors sheet.
 */
@Composable
fun ReactionSummaryChip(
    reactionSummaries: List<ReactionTally>,
    onClick: () -> Unit,
) {
    val label = stringResource(R.string.view_reactors)
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.surface),
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            reactionSummaries.forEach { tally ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tally.emoji, fontSize = 15.sp)
                    if (tally.count > 1) {
                        Text(
                            text = tally.count.toString(),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (tally.mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Who reacted with what, filterable by emoji. Own reactions can be removed with a tap when
 * [onRemove] is given (null in read-only chats).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReactionDetailsSheet(
    participants: List<ReactionParticipant>,
    appState: WhiteNoiseAppState,
    onRemove: ((String) -> Unit)?,
    onDismiss: () -> Unit,
) {
    var filter by remember { mutableStateOf<String?>(null) }
    val selfHex = appState.activeAccount?.accountIdHex
    val emojis = participants.map { it.emoji }.distinct()
    val shown = participants.filter { filter == null || it.emoji == filter }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = amoledSheetContainerColor()) {
        LazyRow(
            modifier = Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                FilterChip(
                    selected = filter == null,
                    onClick = { filter = null },
                    label = { Text("${stringResource(R.string.reaction_filter_all)} ${participants.size}") },
                )
            }
            items(emojis) { emoji ->
                FilterChip(
                    selected = filter == emoji,
                    onClick = { filter = emoji },
                    label = { Text("$emoji ${participants.count { it.emoji == emoji }}") },
                )
            }
        }
        LazyColumn {
            items(shown, key = { "${it.sender}/${it.emoji}" }) { participant ->
                val own = selfHex != null && participant.sender.equals(selfHex, ignoreCase = true)
                val removable = own && onRemove != null
                ListItem(
                    modifier = if (removable) {
                        Modifier.clickable { onRemove(participant.emoji) }
                    } else {
                        Modifier
                    },
                    leadingContent = {
                        Avatar(
                            appState.displayName(participant.sender),
                            participant.sender,
                            36.dp,
                            appState.avatarUrl(participant.sender),
                        )
                    },
                    headlineContent = { Text(appState.displayName(participant.sender)) },
                    supportingContent = if (removable) {
                        { Text(stringResource(R.string.reaction_tap_to_remove)) }
                    } else {
                        null
                    },
                    trailingContent = { Text(participant.emoji, fontSize = 22.sp) },
                )
            }
        }
    }
}

/**
 * Edits the quick-reaction row of the message menu: tap a slot, then an emoji to put there. Save
 * keeps the row; reset goes back to the default one.
 */
@Composable
fun CustomizeReactionsDialog(
    quickReactionEmojis: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
    onReset: () -> Unit,
) {
    val choices = remember(quickReactionEmojis) {
        mutableStateListOf<String>().apply {
            addAll(quickReactionEmojis.take(RecentEmojiPreferences.QUICK_REACTION_COUNT))
            while (size < RecentEmojiPreferences.QUICK_REACTION_COUNT) add(RecentEmojiPreferences.DEFAULT_QUICK_REACTIONS[size])
        }
    }
    var slot by remember { mutableStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.customize_reactions)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.customize_reactions_hint), style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    choices.forEachIndexed { index, emoji ->
                        Surface(
                            shape = CircleShape,
                            color = if (index == slot) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier.size(40.dp).clip(CircleShape).clickable { slot = index },
                        ) {
                            Box(contentAlignment = Alignment.Center) { Text(emoji, fontSize = 20.sp) }
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    EMOJI_CATEGORIES.first().emojis.take(40).map { it.first }.forEach { emoji ->
                        Box(
                            modifier = Modifier.size(36.dp).clip(CircleShape).clickable {
                                // Putting an emoji that is already in the row elsewhere swaps the two.
                                val existing = choices.indexOf(emoji)
                                if (existing >= 0) choices[existing] = choices[slot]
                                choices[slot] = emoji
                                slot = (slot + 1) % choices.size
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(emoji, fontSize = 20.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(choices.toList()) }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            Row {
                TextButton(onClick = {
                    onReset()
                    onDismiss()
                }) { Text(stringResource(R.string.reset_reactions)) }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            }
        },
    )
}
