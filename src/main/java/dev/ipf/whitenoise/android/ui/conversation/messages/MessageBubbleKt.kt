package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser

/**
 * Gap placed only between the column's children, never before the first or after the last.
 */
private val MessageColumnSpacing = 6.dp

/** Inner padded content column of the message bubble frame. */
@Composable
private fun MessageBubbleFrameContent(
    mentionRailModifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The padding comes last, so it sits inside the rail and content modifiers and their drawing
    // covers the padded area.
    Column(
        modifier =
            mentionRailModifier
                .then(contentModifier)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(MessageColumnSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/** Uses the per-message references when given, otherwise parses them from the message's imeta tags. */
@Composable
fun rememberMessageMediaReferences(
    tags: List<MessageTagFfi>,
    messageIdHex: String,
    perMessageMediaReferences: List<MediaAttachmentReferenceFfi>?,
): List<MediaAttachmentReferenceFfi> =
    remember(tags, messageIdHex, perMessageMediaReferences) {
        // A non-null list wins even when it is empty; only null falls back to parsing the imeta
        // tags. The result is recomputed whenever the tags, the message id or the supplied list
        // changes.
        perMessageMediaReferences ?: MediaReferenceParser.parseAllImetaTags(tags)
    }

/**
 * Positions the long-press point in the shared bubble cluster row's window space.
 */
fun messageBubbleLongPressPositionInWindow(
    rowCoordinates: LayoutCoordinates,
    localPosition: Offset,
): Offset = rowCoordinates.localToWindow(localPosition)
