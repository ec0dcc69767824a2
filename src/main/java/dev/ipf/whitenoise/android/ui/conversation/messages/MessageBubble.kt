package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.ui.theme.amoledDirectionalAccentColor
import dev.ipf.whitenoise.android.ui.theme.isAmoledSurfaceTheme
import kotlin.ranges.coerceAtLeast

@Composable
fun messageBubbleTimestampColor(
    invalidated: Boolean,
    mine: Boolean,
    deleted: Boolean,
): Color {
    val colors = MaterialTheme.colorScheme
    val amoledAccent = amoledDirectionalAccentColor(mine)
    return when {
        // Invalidated wins over the AMOLED accent, so error styling stays visible in that theme.
        invalidated -> colors.onErrorContainer
        amoledAccent != null -> amoledAccent
        // Deleted messages of your own fall back to the neutral variant color.
        mine && !deleted -> colors.onPrimaryContainer
        else -> colors.onSurfaceVariant
    }
}

@Composable
fun messageBubbleFillColor(
    invalidated: Boolean,
    deleted: Boolean,
    mine: Boolean,
): Color =
    colorFromArgb(messageBubblePresentation(invalidated = invalidated, deleted = deleted, mine = mine).backgroundArgb)

@Composable
fun messageBubblePresentation(
    invalidated: Boolean,
    deleted: Boolean,
    mine: Boolean,
    customArgb: Long? = null,
): BubblePresentation {
    val colors = MaterialTheme.colorScheme
    // toArgb() returns a signed Int, and toLong() sign-extends it, so the mask keeps a plain
    // unsigned 32-bit ARGB value. For example, opaque black is -16777216 as an Int and becomes
    // 0xFF000000L (4278190080) after masking.
    return resolveBubblePresentationArgb(
        invalidated = invalidated,
        deleted = deleted,
        amoled = isAmoledSurfaceTheme(),
        mine = mine,
        customArgb = customArgb,
        tokens =
            BubblePresentationTokens(
                errorContainerArgb = colors.errorContainer.toArgb().toLong() and 0xFFFFFFFFL,
                onErrorContainerArgb = colors.onErrorContainer.toArgb().toLong() and 0xFFFFFFFFL,
                surfaceVariantArgb = colors.surfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
                onSurfaceVariantArgb = colors.onSurfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
                primaryContainerArgb = colors.primaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
                onPrimaryContainerArgb = colors.onPrimaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
                primaryArgb = colors.primary.toArgb().toLong() and 0xFFFFFFFFL,
            ),
    )
}

@Composable
fun messageBubbleBorder(
    highlighted: Boolean,
    mine: Boolean,
    invalidated: Boolean = false,
): BorderStroke? {
    val amoledAccent = amoledDirectionalAccentColor(mine)
    return when {
        // Highlight takes precedence over everything, and invalidated messages never get the
        // AMOLED accent border.
        highlighted -> BorderStroke(2.dp, MaterialTheme.colorScheme.tertiary)
        invalidated -> null
        amoledAccent != null -> BorderStroke(2.dp, amoledAccent)
        else -> null
    }
}

@Composable
fun MessageBubbleFrame(
    presentation: BubblePresentation,
    highlighted: Boolean,
    mine: Boolean,
    invalidated: Boolean,
    mentionedSelf: Boolean,
    mentionedYouLabel: String,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // For @-mentions, paint a thin accent rail down one edge and describe
    // the message to screen readers.
    val mentionRailSemantics =
        if (mentionedSelf) {
            val semanticsModifier =
                Modifier.semantics(mergeDescendants = false) {
                    this.contentDescription = mentionedYouLabel
                }
            val drawRail: DrawScope.() -> Unit =
                remember(presentation) {
                    {
                        // Converted inside the draw scope so the current density applies.
                        val stroke = 3.dp.toPx()
                        val margin = 4.dp.toPx()
                        // Clamping keeps the rail at least one stroke tall on very short bubbles.
                        // At 10dp tall, 10 - 2*4 = 2dp, which becomes 3dp.
                        drawRoundRect(
                            color = colorFromArgb(presentation.mentionAccentArgb),
                            topLeft = Offset(margin, margin),
                            size = Size(stroke, (size.height - margin * 2).coerceAtLeast(stroke)),
                            cornerRadius = CornerRadius(stroke / 2f, stroke / 2f),
                        )
                    }
                }
            semanticsModifier.drawBehind(drawRail)
        } else {
            Modifier
        }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = colorFromArgb(presentation.backgroundArgb),
        contentColor = colorFromArgb(presentation.contentArgb),
        tonalElevation = if (mine) 1.dp else 0.dp,
        shadowElevation = 0.dp,
        border = messageBubbleBorder(highlighted = highlighted, mine = mine, invalidated = invalidated),
    ) {
        Column(
            modifier = mentionRailSemantics.then(contentModifier),
            content = content,
        )
    }
}

private const val MESSAGE_COLLAPSE_LINE_LIMIT = 18
