/*
 * Wraps Material icons as small composables for the message actions UI, plus a section header for
 * recent chats. Every icon except the emoji picker is 20 dp and has no content description. The
 * emoji picker icon keeps Icon's default size and takes a localized description from string
 * resources.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.chats.newchat.SectionHeader

/**
 * Screen readers announce this icon using the open_emoji_picker string. It is the only icon here
 * with a description.
 */
@Composable internal fun EmojiPickerIcon() = Icon(
    imageVector = Icons.Filled.EmojiEmotions,
    contentDescription = stringResource(R.string.open_emoji_picker),
)

/**
 * A null contentDescription makes accessibility services skip this icon. The same holds for each
 * 20 dp icon below, so any meaning must come from nearby text.
 */
@Composable internal fun ReplyIcon() = Icon(
    imageVector = Icons.AutoMirrored.Filled.Reply,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

@Composable internal fun EditIcon() = Icon(
    imageVector = Icons.Filled.Edit,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

@Composable internal fun CheckCircleIcon() = Icon(
    imageVector = Icons.Filled.CheckCircle,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

@Composable internal fun TextFieldsIcon() = Icon(
    imageVector = Icons.Filled.TextFields,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

@Composable internal fun ContentCopyIcon() = Icon(
    imageVector = Icons.Filled.ContentCopy,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

@Composable internal fun ForwardIcon() = Icon(
    imageVector = Icons.AutoMirrored.Filled.Forward,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

@Composable internal fun InfoIcon() = Icon(
    imageVector = Icons.Filled.Info,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

@Composable internal fun DeleteIcon() = Icon(
    imageVector = Icons.Filled.Delete,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

/**
 * Draws exactly what DeleteIcon draws. The two are separate functions, so a change to one does not
 * reach the other.
 */
@Composable internal fun DeleteActionIcon() = Icon(
    imageVector = Icons.Filled.Delete,
    contentDescription = null,
    modifier = Modifier.size(20.dp),
)

/**
 * As a LazyItemScope extension, it can only be called inside a lazy list item block. The body does
 * not use the receiver.
 */
@Composable
internal fun LazyItemScope.RecentChatsHeader() {
    SectionHeader(text = stringResource(R.string.recent_chats))
}
