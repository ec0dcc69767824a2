/*
 * Gathers stateless composable lambdas on one object so preview and attachment UI can pass them
 * straight into slot parameters. The text and accessibility labels are read from string resources
 * during composition, so the lambdas only work when invoked inside a composition.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R

/**
 * Shared composable content for the media preview chrome: the close, remove, send, play and
 * add-more icons, and the caption and attachment menu labels.
 */
object MediaPreviewContent {
    /**
     * The tint is fixed to white, while sendIcon leaves tint at the Icon default, which follows
     * the ambient content color.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.close),
            tint = Color.White,
        )
    }

    /**
     * The Delete glyph is paired with the media_attachment_remove label, which screen readers
     * announce.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.media_attachment_remove),
            tint = Color.White,
        )
    }

    /**
     * This is a plain Text with no style, so it takes the text style and color that the enclosing
     * field provides.
     */
    internal val captionPlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.add_caption))
    }

    /**
     * No tint is given, so the color comes from the surrounding LocalContentColor, which the
     * enclosing button sets.
     */
    internal val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = stringResource(R.string.send),
        )
    }

    /**
     * Padding is applied before size, so the 40 dp glyph gets 16 dp on every side, for a 72 dp
     * square footprint (40 + 2 × 16).
     */
    internal val playIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource(R.string.reply_media_video),
            tint = Color.White,
            modifier = Modifier
                .padding(all = 16.dp)
                .size(size = 40.dp),
        )
    }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     * A 4 dp padding around the 16 dp glyph gives a 24 dp footprint.
     */
    internal val smallPlayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier
                .padding(all = 4.dp)
                .size(size = 16.dp),
        )
    }

    /**
     * This is the only icon here labelled with media_attachment_add_more, and like closeIcon it is
     * tinted white.
     */
    internal val addMoreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.media_attachment_add_more),
            tint = Color.White,
        )
    }

    /**
     * This is an unstyled Text, so it inherits the typography of whatever menu item hosts it.
     */
    internal val photoLibraryLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.attach_photo_library))
    }

    /**
     * This is styled the same way as photoLibraryLabel and differs only in the string resource it
     * resolves.
     */
    internal val documentLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.attach_document))
    }
}
