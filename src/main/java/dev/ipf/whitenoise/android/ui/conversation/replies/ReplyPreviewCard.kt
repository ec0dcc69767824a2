/*
 * Builds the compact quoted-message card shown for a reply, plus two helpers that derive a sender
 * title and an is-own flag from app state. Callers pass the results of senderTitleForReply and
 * isOwnReplySender into ReplyPreviewCard, which shows the reply_you string instead of the title
 * when the flag is set. Media replies show a label and icon in place of the text body. Colors fall
 * back to theme values unless overridden, and the click and dismiss affordances exist only when
 * their callbacks are non-null.
 */
package dev.ipf.whitenoise.android.ui.conversation.replies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.ReplyMediaKind
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.resolveMentionsInPlaintext
import dev.ipf.whitenoise.android.ui.theme.amoledSurfaceBorderStroke

/**
 * Returns whatever display name the app state resolves for the pubkey; own-account handling
 * happens separately through isOwnReplySender and the card's isOwn flag.
 */
fun senderTitleForReply(
    senderPubkey: String,
    appState: WhiteNoiseAppState,
): String = appState.displayName(senderPubkey)

/**
 * Compares case-insensitively, so hex keys that differ only in letter case, such as "AB12" and
 * "ab12", still match. With no active account the elvis yields false, and the sender is treated as
 * someone else.
 */
fun isOwnReplySender(
    senderPubkey: String,
    appState: WhiteNoiseAppState,
): Boolean =
    appState.activeAccount
        ?.accountIdHex
        ?.let { senderPubkey.equals(it, ignoreCase = true) }
        ?: false

@Composable
fun ReplyPreviewCard(
    senderTitle: String,
    isOwn: Boolean,
    body: String,
    mediaKind: ReplyMediaKind,
    onClick: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
    fillWidth: Boolean = true,
    mentionDisplayName: ((String) -> String)? = null,
    containerColor: Color? = null,
    contentColor: Color? = null,
    accentColor: Color? = null,
) {
    // For own messages the passed senderTitle is ignored entirely.
    val displaySender = if (isOwn) stringResource(R.string.reply_you) else senderTitle
    // mediaLabel and mediaIcon are null together only for ReplyMediaKind.None; every other kind
    // sets both.
    val mediaLabel: String? =
        when (mediaKind) {
            ReplyMediaKind.Photo -> stringResource(R.string.reply_media_photo)
            ReplyMediaKind.Video -> stringResource(R.string.reply_media_video)
            ReplyMediaKind.Voice -> stringResource(R.string.reply_media_voice)
            ReplyMediaKind.Document -> stringResource(R.string.reply_media_document)
            ReplyMediaKind.None -> null
        }
    val mediaIcon: ImageVector? =
        when (mediaKind) {
            ReplyMediaKind.Photo -> Icons.Default.Image
            ReplyMediaKind.Video -> Icons.Default.Movie
            ReplyMediaKind.Voice -> Icons.Default.Mic
            ReplyMediaKind.Document -> Icons.Default.Description
            ReplyMediaKind.None -> null
        }
    // A media label replaces the text body in the preview.
    val bodyText =
        remember(body, mediaLabel, mentionDisplayName) {
            // Mention resolution reruns only when the body, the label or the resolver instance
            // changes; a null resolver is still passed through to resolveMentionsInPlaintext.
            mediaLabel ?: body.resolveMentionsInPlaintext(mentionDisplayName)
        }

    // Own replies default to the primary color and others to tertiary; an explicit accentColor
    // overrides both. The accent colors both the side stripe and the sender name.
    val accent = accentColor ?: if (isOwn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
    // The default container is the surface color at 58% alpha, so the background behind the card
    // shows through.
    val container = containerColor ?: MaterialTheme.colorScheme.surface.copy(alpha = 0.58f)
    // Despite its name, titleColor tints the body line and media icon below, while the sender name
    // uses accent.
    val titleColor = contentColor ?: MaterialTheme.colorScheme.onSurfaceVariant
    val bodyColor = contentColor ?: MaterialTheme.colorScheme.onSurface
    val shape = RoundedCornerShape(10.dp)
    val border = amoledSurfaceBorderStroke()

    Surface(
        modifier =
            Modifier
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                .then(
                    if (onClick != null) {
                        // clickable is attached only when onClick exists, so a null callback
                        // leaves the card with no ripple or click semantics.
                        Modifier.clickable {
                            onClick()
                        }
                    } else {
                        Modifier
                    },
                ),
        shape = shape,
        color = container,
        contentColor = bodyColor,
        border = border,
    ) {
        // The IntrinsicSize.Min height bounds the row, so the stripe's fillMaxHeight matches the
        // text column instead of growing without limit.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
        ) {
            // A 3dp vertical accent stripe along the leading edge marks the card as a quote.
            Box(
                modifier =
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(accent),
            )
            Row(
                modifier =
                    Modifier
                        .then(if (fillWidth) Modifier.weight(1f) else Modifier)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight lets the text column take the leftover space, which keeps the dismiss
                // button at the trailing end and lets long text ellipsize.
                Column(
                    modifier = if (fillWidth) Modifier.weight(1f) else Modifier,
                ) {
                    Text(
                        text = displaySender,
                        style = MaterialTheme.typography.labelMedium,
                        color = accent,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (mediaIcon != null) {
                            // The icon has no content description because the label beside it
                            // already names the media kind.
                            Icon(
                                imageVector = mediaIcon,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = titleColor,
                            )
                        }
                        // The body is cut to one line with an ellipsis, so a multi-line message
                        // shows only its start.
                        Text(
                            text = bodyText,
                            style = MaterialTheme.typography.bodySmall,
                            color = titleColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The cancel button appears only when onDismiss is given. Its 24dp size with a
                // 14dp icon keeps the card's height close to that of the two text lines.
                if (onDismiss != null) {
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = stringResource(R.string.cancel_reply),
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
        }
    }
}
