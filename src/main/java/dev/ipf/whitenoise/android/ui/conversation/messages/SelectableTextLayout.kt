package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import dev.ipf.whitenoise.android.ui.MarkdownTextLayoutTracker

/** One laid-out text block of a bubble that takes part in text selection, in window space. */
data class SelectableTextLayout(
    val stableKey: Any,
    val layout: TextLayoutResult,
    val coordinates: LayoutCoordinates,
)

/** The plain-text body keeps its layout and coordinates the same way a markdown body does. */
internal typealias SelectableTextLayoutTracker = MarkdownTextLayoutTracker

internal fun SelectableTextLayoutTracker.setCoordinates(coordinates: LayoutCoordinates) {
    this.coordinates = coordinates
}

/** Reports (or, with nulls, withdraws) one selectable text block under its stable key. */
typealias SelectableTextLayoutReporter = (Any, TextLayoutResult?, LayoutCoordinates?) -> Unit

/** Reports (or, with nulls, withdraws) one markdown text block's links under its stable key. */
typealias MarkdownLinkLayoutReporter = (Any, AnnotatedString, TextLayoutResult?, LayoutCoordinates?) -> Unit

/**
 * Registers the plain-text body for selection once both its layout and its coordinates are known.
 * Outside selection mode nothing is registered.
 */
internal fun reportPlainTextLayoutIfReady(
    enabled: Boolean,
    tracker: SelectableTextLayoutTracker,
    layouts: SnapshotStateMap<Any, SelectableTextLayout>,
    key: Any,
) {
    if (!enabled) return
    val layoutResult = tracker.layoutResult ?: return
    val coordinates = tracker.coordinates ?: return
    layouts[key] = SelectableTextLayout(key, layoutResult, coordinates)
}

/**
 * The range a new selection session starts with: the word under the long-press point, counted
 * over the blocks in reading order (top to bottom). Without a point, or when the point is over no
 * block, the whole first block is selected. Null when there is nothing to select.
 */
internal fun textSelectionSeedRange(
    layouts: Collection<SelectableTextLayout>,
    longPressWindowPosition: Offset?,
): TextRange? {
    val ordered = layouts.filter { it.coordinates.isAttached }
        .sortedBy { it.coordinates.localToWindow(Offset.Zero).y }
    if (ordered.isEmpty()) return null
    var base = 0
    if (longPressWindowPosition != null) {
        for (entry in ordered) {
            val local = entry.coordinates.windowToLocal(longPressWindowPosition)
            val size = entry.layout.size
            if (local.x >= 0f && local.y >= 0f && local.x <= size.width && local.y <= size.height) {
                val offset = entry.layout.getOffsetForPosition(local)
                val word = entry.layout.getWordBoundary(offset)
                // An empty word (a press on whitespace) still seeds a one-character range.
                val end = if (word.collapsed) (word.start + 1).coerceAtMost(entry.layout.layoutInput.text.length) else word.end
                return TextRange(base + word.start, base + end)
            }
            base += entry.layout.layoutInput.text.length
        }
    }
    val first = ordered.first().layout.layoutInput.text.length
    return if (first > 0) TextRange(0, first) else null
}

/**
 * A clipboard for the selection container: it writes through to the ambient clipboard and then
 * calls [onCopy], so the first copy ends text selection mode.
 */
@Composable
internal fun rememberExitOnCopyClipboard(onCopy: () -> Unit): Clipboard {
    val clipboard = LocalClipboard.current
    val latestOnCopy = rememberUpdatedState(onCopy)
    return remember(clipboard) {
        object : Clipboard {
            override suspend fun getClipEntry(): ClipEntry? = clipboard.getClipEntry()

            override suspend fun setClipEntry(clipEntry: ClipEntry?) {
                clipboard.setClipEntry(clipEntry)
                latestOnCopy.value()
            }
        }
    }
}
