/*
 * Draws the long-press action menu for a message inside a KeyboardSafePopup.
 * MessageActionMenuPositionProvider places that popup from the press height. The menu content is
 * an optional quick-reaction row followed by MenuAction rows, each gated by its can-flag. Every
 * callback is passed straight through, and none of them calls onDismiss here, so closing the menu
 * after an action is left to the caller.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupPositionProvider
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.design.KeyboardSafePopup
import dev.ipf.whitenoise.android.ui.theme.Radii
import dev.ipf.whitenoise.android.ui.theme.amoledSurfaceBorder

/**
 * Places the menu at the long-press height (window y), kept inside the window; without an anchor
 * (accessibility long click) it is centred. Horizontally it is centred in the window.
 */
private class MessageActionMenuPositionProvider(
    private val anchorY: Float?,
) : PopupPositionProvider {
    /**
     * Only the window size, the popup size and anchorY are used. The anchor bounds and layout
     * direction are ignored.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: a 1080-wide window and an 800-wide popup give x = 140. A popup wider than the
        // window is pinned at x = 0.
        val x = ((windowSize.width - popupContentSize.width) / 2).coerceAtLeast(0)
        // maxY is the lowest top edge that still fits the whole popup in the window. It is 0 when
        // the popup is taller than the window.
        val maxY = (windowSize.height - popupContentSize.height).coerceAtLeast(0)
        // The float is truncated and then clamped. With a window 2000 high and a popup 600 high,
        // maxY is 1400: anchorY 1800 gives 1400, and a null anchor gives 700.
        val y = anchorY?.toInt()?.coerceIn(0, maxY) ?: (maxY / 2)
        return IntOffset(x, y)
    }
}

/**
 * The long-press menu of a message: a quick-reaction row (with a button for the full picker) and
 * the actions the row allows. It is a non-focusable popup so an open keyboard stays open.
 */
@Composable
fun MessageActionMenu(
    expanded: Boolean,
    anchorY: Float?,
    mine: Boolean,
    canReact: Boolean,
    canReply: Boolean,
    canHideForMe: Boolean,
    canDeleteForEveryone: Boolean,
    canEdit: Boolean,
    canForward: Boolean,
    canSelect: Boolean,
    canCopy: Boolean,
    canSelectText: Boolean,
    quickReactionEmojis: List<String>,
    onDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onOpenEmojiPicker: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onSelect: () -> Unit,
    onSelectText: () -> Unit,
    onCopy: () -> Unit,
    onInfo: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
) {
    // A new position provider is built on every recomposition, so it always carries the current
    // anchorY.
    KeyboardSafePopup(
        expanded = expanded,
        onDismissRequest = onDismiss,
        popupPositionProvider = MessageActionMenuPositionProvider(anchorY),
    ) {
        // The menu has a fixed 264 dp width; the provider centres it using its measured size.
        Surface(
            shape = RoundedCornerShape(Radii.lg),
            tonalElevation = 3.dp,
            shadowElevation = 6.dp,
            modifier = Modifier.width(264.dp).amoledSurfaceBorder(RoundedCornerShape(Radii.lg)),
        ) {
            Column(modifier = Modifier.padding(vertical = 6.dp)) {
                Text(
                    text = stringResource(R.string.message_actions),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                // The whole reaction row and the divider after it are hidden unless canReact is
                // true.
                if (canReact) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // stringResource is a composable call, so it is read once outside the
                        // loop, and every emoji shares the same click label.
                        val reactLabel = stringResource(R.string.message_react)
                        // SpaceBetween spreads the emoji from the list evenly across the row, with
                        // the full-picker button always last.
                        quickReactionEmojis.forEach { emoji ->
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .clickable(onClickLabel = reactLabel, role = Role.Button) { onReact(emoji) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(text = emoji, fontSize = 22.sp)
                            }
                        }
                        IconButton(onClick = onOpenEmojiPicker, modifier = Modifier.size(36.dp)) {
                            EmojiPickerIcon()
                        }
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                }
                // The actions appear in this fixed order. Of all the actions, only Info has no
                // condition.
                if (canReply) MenuAction(R.string.reply, onReply) { ReplyIcon() }
                // Edit needs both canEdit and mine, so canEdit alone is not enough to show it.
                if (canEdit && mine) MenuAction(R.string.edit, onEdit) { EditIcon() }
                if (canForward) MenuAction(R.string.forward, onForward) { ForwardIcon() }
                if (canSelect) MenuAction(R.string.select, onSelect) { CheckCircleIcon() }
                if (canSelectText) MenuAction(R.string.select_text, onSelectText) { TextFieldsIcon() }
                if (canCopy) MenuAction(R.string.copy_text, onCopy) { ContentCopyIcon() }
                MenuAction(R.string.message_info, onInfo) { InfoIcon() }
                // Both delete actions are drawn with the error colour through destructive = true.
                if (canHideForMe) MenuAction(R.string.delete_for_me, onDeleteForMe, destructive = true) { DeleteIcon() }
                if (canDeleteForEveryone) {
                    MenuAction(R.string.delete_for_everyone, onDeleteForEveryone, destructive = true) { DeleteActionIcon() }
                }
            }
        }
    }
}

/**
 * Draws one clickable menu row with an icon and a label. The error colour replaces onSurface when
 * destructive is set.
 */
@Composable
private fun MenuAction(
    labelRes: Int,
    onClick: () -> Unit,
    destructive: Boolean = false,
    icon: @Composable () -> Unit,
) {
    val color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Providing LocalContentColor tints icons that read the ambient content colour, so the
        // icon lambdas need no colour parameter.
        androidx.compose.runtime.CompositionLocalProvider(
            androidx.compose.material3.LocalContentColor provides color,
        ) {
            icon()
            // The label is also given the colour directly, so its text matches the icon.
            Text(text = stringResource(labelRes), color = color, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
