/*
 * Lays out the footer of a message bubble and its variants. MessageInlineFooter is the shared row
 * of edited label, time and status icon. BubbleFooterLayout decides whether that row fits on the
 * body's last line or goes below it. BubbleCollapsedFooterLayout puts a "read more" control and
 * the footer on one row under a collapsed body. MediaFooterOverlay reuses the inline footer on a
 * scrim over media.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.MessageStatus

// Footers of a bubble: the inline time / edited / status row, the two layouts that place it beside
// or under the body, and the overlay drawn on single photos and videos.

internal fun setEditHistoryOpen(editHistoryOpen: MutableState<Boolean>, open: Boolean) {
    // Writing the state value recomposes whatever reads editHistoryOpen.
    editHistoryOpen.value = open
}

/** Time, optional edited label (tappable when [onEdited] is given) and the delivery status. */
@Composable
fun MessageInlineFooter(
    displayTime: String,
    timestampColor: Color,
    showStatus: Boolean,
    status: MessageStatus,
    editedLabel: String?,
    onEdited: (() -> Unit)?,
) {
    // The items run in this order: edited label, then time, then the status icon when it is shown.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (editedLabel != null) {
            Text(
                text = editedLabel,
                modifier = if (onEdited != null) Modifier.clickable(onClick = onEdited) else Modifier,
                color = timestampColor,
                fontSize = 11.sp,
            )
        }
        Text(text = displayTime, color = timestampColor, fontSize = 11.sp)
        if (showStatus) MessageStatusIcon(status, timestampColor)
    }
}

@Composable
private fun MessageStatusIcon(status: MessageStatus, tint: Color) {
    // This when has no else branch, so it compiles only while these three cases cover every
    // MessageStatus.
    val (icon, label) = when (status) {
        MessageStatus.Sending -> Icons.Filled.Schedule to R.string.message_status_pending
        MessageStatus.Sent -> Icons.Filled.Done to R.string.message_status_sent
        MessageStatus.Failed -> Icons.Filled.ErrorOutline to R.string.message_status_failed
    }
    Icon(
        imageVector = icon,
        contentDescription = stringResource(label),
        modifier = Modifier.size(14.dp),
        tint = if (status == MessageStatus.Failed) MaterialTheme.colorScheme.error else tint,
    )
}

/**
 * Body with the footer: the footer sits on the body's last line when it fits to the right of
 * [lastLineRight] (the last line's right edge in px), otherwise on its own row under the body,
 * aligned to the end.
 */
@Composable
fun BubbleFooterLayout(
    footer: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    lastLineRight: Int?,
    content: @Composable () -> Unit,
) {
    // The two slots are measured separately: the body first, then the footer.
    Layout(
        contents = listOf(content, footer),
        modifier = modifier,
    ) { (bodyMeasurables, footerMeasurables), constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val body = bodyMeasurables.map { it.measure(loose) }
        val footerPlaceables = footerMeasurables.map { it.measure(loose) }
        val bodyWidth = body.maxOfOrNull { it.width } ?: 0
        // When there are several body children, their heights are summed because they are stacked
        // vertically.
        val bodyHeight = body.sumOf { it.height }
        val footerWidth = footerPlaceables.maxOfOrNull { it.width } ?: 0
        val footerHeight = footerPlaceables.maxOfOrNull { it.height } ?: 0
        val gap = 6.dp.roundToPx()
        // With no last-line edge, the layout assumes the last line is as wide as the whole body.
        val lineRight = lastLineRight ?: bodyWidth
        // Example at gap 18 px and maxWidth 600: lineRight 400 with a 150-wide footer gives 568,
        // so the footer goes inline. With a 200-wide footer the total is 618, so the footer goes
        // on its own row.
        val inline = lineRight + gap + footerWidth <= constraints.maxWidth
        // Continuing the example with a body 500 wide: inline gives width 568, and the row below
        // gives width 500.
        val width = if (inline) maxOf(bodyWidth, lineRight + gap + footerWidth) else maxOf(bodyWidth, footerWidth)
        // Inline takes the taller of body and footer. Below stacks the two heights.
        val height = if (inline) maxOf(bodyHeight, footerHeight) else bodyHeight + footerHeight
        layout(width.coerceIn(constraints.minWidth, constraints.maxWidth), height) {
            var y = 0
            body.forEach { it.placeRelative(0, y); y += it.height }
            // The footer always sits in the bottom-end corner, so inline it lines up with the
            // bottom of the body's last line.
            footerPlaceables.forEach { it.placeRelative(width - footerWidth, height - footerHeight) }
        }
    }
}

/** Collapsed body, then one row with "read more" at the start and the footer at the end. */
@Composable
fun BubbleCollapsedFooterLayout(
    readMore: @Composable () -> Unit,
    footer: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The body is stacked on top, and one extra row is placed beneath it for "read more" and the
    // footer.
    Layout(
        contents = listOf(content, readMore, footer),
        modifier = modifier,
    ) { (bodyMeasurables, readMoreMeasurables, footerMeasurables), constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val body = bodyMeasurables.map { it.measure(loose) }
        val readMorePlaceables = readMoreMeasurables.map { it.measure(loose) }
        val footerPlaceables = footerMeasurables.map { it.measure(loose) }
        val bodyHeight = body.sumOf { it.height }
        val readMoreWidth = readMorePlaceables.maxOfOrNull { it.width } ?: 0
        val readMoreHeight = readMorePlaceables.maxOfOrNull { it.height } ?: 0
        val footerWidth = footerPlaceables.maxOfOrNull { it.width } ?: 0
        val footerHeight = footerPlaceables.maxOfOrNull { it.height } ?: 0
        // The 8 dp gap is only counted in the width; it keeps "read more" and the footer apart
        // when the row sets the width.
        val gap = 8.dp.roundToPx()
        // Both sit on one row, vertically centred on the taller of the two.
        val row = CollapsedFooterRowMetrics(
            height = maxOf(readMoreHeight, footerHeight),
            readMoreY = (maxOf(readMoreHeight, footerHeight) - readMoreHeight) / 2,
            footerY = (maxOf(readMoreHeight, footerHeight) - footerHeight) / 2,
        )
        // Example: a body 300 wide, "read more" 120 wide, a 24 px gap and a 150-wide footer give
        // width 300. This is capped at maxWidth but not raised to minWidth.
        val width = maxOf(body.maxOfOrNull { it.width } ?: 0, readMoreWidth + gap + footerWidth)
            .coerceAtMost(constraints.maxWidth)
        // The height is the body height plus the row height. With "read more" 40 high and the
        // footer 30 high, the row is 40 and the footer is offset 5 down.
        layout(width, bodyHeight + row.height) {
            var y = 0
            body.forEach { it.placeRelative(0, y); y += it.height }
            readMorePlaceables.forEach { it.placeRelative(0, bodyHeight + row.readMoreY) }
            // The footer is placed flush with the end of the computed width, and "read more" flush
            // with the start.
            footerPlaceables.forEach { it.placeRelative(width - footerWidth, bodyHeight + row.footerY) }
        }
    }
}

/** Time and status over the bottom-end corner of a single photo or video, on a dark scrim. */
@Composable
fun BoxScope.MediaFooterOverlay(
    time: String,
    mine: Boolean,
    status: MessageStatus,
) {
    // Alignment only works inside the caller's Box. The outer padding insets the scrim 6 dp from
    // the media corner, while the inner padding spaces the text inside the scrim.
    Box(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(6.dp)
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        // Status is shown only for the user's own messages, and an edited label is never shown
        // over media.
        MessageInlineFooter(
            displayTime = time,
            timestampColor = Color.White,
            showStatus = mine,
            status = status,
            editedLabel = null,
            onEdited = null,
        )
    }
}
