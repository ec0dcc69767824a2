package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.media.MediaPipeline
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.PendingAttachment
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.theme.Radii
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Photo bubbles: one photo, a grid of photos and videos, and the placeholder of a media send whose
// attachments are not shown yet. A tap opens the media viewer; a long press opens the row's menu.

private val MediaBubbleShape = RoundedCornerShape(14.dp)

/** Width / height of an attachment from its "WxH" dimension, or null when unknown. */
internal fun mediaAspectRatio(reference: MediaAttachmentReferenceFfi): Float? {
    val dim = reference.dim ?: return null
    // substringBefore returns the whole string when there is no 'x', and substringAfter returns
    // its "" default, so "1920" gives w = 1920 and then a null height. "1920x1080" gives 1920 and
    // 1080.
    val w = dim.substringBefore('x').trim().toFloatOrNull() ?: return null
    val h = dim.substringAfter('x', "").trim().toFloatOrNull() ?: return null
    // Zero or negative sides give null, so callers fall back to their own default ratio. Example:
    // "1920x1080" gives 1.78, while "1000x5000" gives 0.2, which the next line raises to 0.333.
    if (w <= 0f || h <= 0f) return null
    // Very tall or very wide pictures are shown cropped to at most 1:3 / 3:1.
    return (w / h).coerceIn(1f / 3f, 3f)
}

/**
 * The decoded picture of an image attachment, loaded in the background: first the thumbhash (a
 * blurred stand-in, shown at once), then the real image. The app-wide thumbnail cache keeps
 * decoded pictures between rows.
 */
private class ImageLoadState {
    var bitmap: ImageBitmap? by mutableStateOf(null)
    var failed: Boolean by mutableStateOf(false)
    /**
     * Starts true so a tile shows its spinner from the first frame, before the effect has run.
     */
    var loading: Boolean by mutableStateOf(true)
}

/**
 * Returns a holder that survives recomposition for one attachment. The load coroutine writes the
 * holder's three fields, and the caller's composition reads them to pick image, spinner or retry
 * icon.
 */
@Composable
private fun rememberAttachmentImage(
    messageIdHex: String,
    index: Int,
    reference: MediaAttachmentReferenceFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    enabled: Boolean,
    retryToken: Int,
): ImageLoadState {
    // The key joins content hash, message and index. The same file sent in two messages, or at two
    // positions, therefore gets separate cache entries and separate load states.
    val cacheKey = "${reference.plaintextSha256}/$messageIdHex/$index"
    // A new key gives a fresh state, so a recycled row never shows the previous attachment's
    // bitmap.
    val state = remember(cacheKey) { ImageLoadState() }
    // Restarts when the key, the enabled flag or retryToken changes. Bumping retryToken is what
    // makes a tap on a failed tile fetch again.
    LaunchedEffect(cacheKey, enabled, retryToken) {
        // A cache hit is used even when loading is disabled, so a picture decoded earlier shows
        // without a fetch.
        appState.mediaThumbnail(cacheKey)?.let {
            state.bitmap = it
            state.loading = false
            return@LaunchedEffect
        }
        // Disabled tiles (pending uploads, video tiles) only clear the spinner flag; the caller
        // then draws the thumbhash alone.
        if (!enabled) {
            state.loading = false
            return@LaunchedEffect
        }
        // Resets both flags before a retry, so the retry icon turns back into a spinner while the
        // new attempt runs.
        state.loading = true
        state.failed = false
        try {
            val bytes = attachmentBytes(controller, messageIdHex, index, reference, mine)
            val decoded = withContext(Dispatchers.IO) {
                // A null decode counts as failure just like a thrown error.
                MediaPipeline.decodeSampledBitmap(bytes, 1280)?.let { bmp ->
                    bmp.asImageBitmap()
                }
            }
            if (decoded != null) {
                // The cache is filled before the state, so any other tile with the same key that
                // starts later gets an immediate hit.
                appState.cacheMediaThumbnail(cacheKey, decoded)
                state.bitmap = decoded
            } else {
                state.failed = true
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            state.failed = true
        } finally {
            state.loading = false
        }
    }
    return state
}

/** The picture area of a photo: image, else thumbhash, with a spinner or retry while not loaded. */
@Composable
internal fun MediaImageTile(
    messageIdHex: String,
    index: Int,
    reference: MediaAttachmentReferenceFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    pendingOverlay: Boolean,
    onTap: () -> Unit,
    onLongPress: (() -> Unit)?,
    modifier: Modifier = Modifier,
    loadImage: Boolean = !pendingOverlay,
) {
    // Keyed by message and index so a recycled tile starts with no pending retries.
    var retryToken by remember(messageIdHex, index) { mutableStateOf(0) }
    // A pending upload has no remote copy yet (and a video tile no picture); only the thumbhash
    // is drawn then.
    val image = rememberAttachmentImage(
        messageIdHex, index, reference, controller, appState, mine, enabled = loadImage, retryToken = retryToken,
    )
    // Decoded once per thumbhash, not on every recomposition; null when the attachment has no
    // thumbhash.
    val placeholder = remember(reference.thumbhash) { reference.thumbhash?.let(::thumbhashToImageBitmap) }
    val retryLabel = stringResource(R.string.media_tap_to_retry)
    // The tap handler picks one action. A failed load bumps retryToken, which re-runs the load. A
    // loaded bitmap opens the viewer. A tile that never loads (loadImage false) opens it too. A
    // tap while still loading does nothing. A long press always goes to onLongPress.
    Box(
        modifier = modifier
            .clip(MediaBubbleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(
                onClick = { if (image.failed) retryToken++ else if (image.bitmap != null || !loadImage) onTap() },
                onLongClick = onLongPress,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The real bitmap replaces the blurred thumbhash once decoded; with neither, only the
        // surface colour shows.
        val shown = image.bitmap ?: placeholder
        if (shown != null) {
            Image(
                bitmap = shown,
                contentDescription = reference.fileName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        when {
            // Pending uploads always show the spinner, and it takes priority over the retry icon.
            pendingOverlay || image.loading -> MediaImageBubblesContent.loadingSpinner()
            image.failed -> Icon(Icons.Filled.Refresh, retryLabel, tint = Color.White)
        }
    }
}

/** A single photo, sized by its dimensions. */
@Composable
fun MediaImageBubble(
    item: TimelineMessage,
    reference: MediaAttachmentReferenceFfi,
    index: Int,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onLongPress: (() -> Unit)?,
    pendingOverlay: Boolean = false,
) {
    // Keyed by row id and index so each photo of a list has its own open flag.
    var viewerOpen by remember(item.id, index) { mutableStateOf(false) }
    // Fixed 240 dp width with height from the ratio, falling back to square. Example: a
    // "1920x1080" photo gives 240 × 135 dp.
    MediaImageTile(
        messageIdHex = item.record.messageIdHex,
        index = index,
        reference = reference,
        controller = controller,
        appState = appState,
        mine = mine,
        pendingOverlay = pendingOverlay,
        onTap = { viewerOpen = true },
        onLongPress = onLongPress,
        modifier = Modifier.width(240.dp).aspectRatio(mediaAspectRatio(reference) ?: 1f),
    )
    // The viewer gets only this photo as its one page, so it opens on page 0.
    if (viewerOpen) {
        MediaViewer(
            pages = listOf(
                MediaViewerPage(item.record.messageIdHex, index, reference, mine, item.record.sender, item.record.recordedAt),
            ),
            initialPage = 0,
            controller = controller,
            appState = appState,
            onDismiss = { viewerOpen = false },
        )
    }
}

/** Several photos and videos of one message in a two-column grid; a tap opens the viewer there. */
@Composable
fun MediaVisualGridBubble(
    item: TimelineMessage,
    references: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onLongPress: (() -> Unit)?,
    pendingOverlay: Boolean = false,
) {
    // Null means the viewer is closed; otherwise it holds the pager position of the tapped tile.
    var viewerPage by remember(item.id) { mutableStateOf<Int?>(null) }
    // Two 118 dp tiles plus the 4 dp gap make a 240 dp row, the width of a single photo bubble.
    val tile: Dp = 118.dp
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Pairs the references into rows; five attachments give rows of 2, 2 and 1.
        references.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Attachment indexes need not be contiguous, so the pager position is looked up in
                // the list. Example: indexes 0, 2, 3 map to positions 0, 1, 2.
                row.forEach { (index, reference) ->
                    val position = references.indexOfFirst { it.index == index }
                    // Video tiles show only the thumbhash (loadImage = false), so a tap opens the
                    // viewer without waiting for a download.
                    if (MediaReferenceParser.isVideoMedia(reference)) {
                        Box(modifier = Modifier.size(tile)) {
                            MediaImageTile(
                                messageIdHex = item.record.messageIdHex,
                                index = index,
                                reference = reference,
                                controller = controller,
                                appState = appState,
                                mine = mine,
                                pendingOverlay = pendingOverlay,
                                loadImage = false,
                                onTap = { viewerPage = position },
                                onLongPress = onLongPress,
                                modifier = Modifier.fillMaxSize(),
                            )
                            // The play badge repeats the tile's tap and long-press handlers, so a
                            // press on the badge acts like one on the tile.
                            if (!pendingOverlay) {
                                Surface(
                                    modifier = Modifier.align(Alignment.Center).combinedClickable(
                                        onClick = { viewerPage = position },
                                        onLongClick = onLongPress,
                                    ),
                                    color = Color.Black.copy(alpha = 0.4f),
                                    shape = RoundedCornerShape(50),
                                ) {
                                    // Drawn over the thumbhash to mark the tile as a video.
                                    MediaPreviewContent.smallPlayIcon()
                                }
                            }
                        }
                    } else {
                        // Photo tiles load the real image unless the message is still pending.
                        MediaImageTile(
                            messageIdHex = item.record.messageIdHex,
                            index = index,
                            reference = reference,
                            controller = controller,
                            appState = appState,
                            mine = mine,
                            pendingOverlay = pendingOverlay,
                            onTap = { viewerPage = position },
                            onLongPress = onLongPress,
                            modifier = Modifier.size(tile),
                        )
                    }
                }
            }
        }
    }
    // Every reference becomes a page in list order, the same order used to compute position, so
    // the tapped tile opens on its own page.
    viewerPage?.let { page ->
        MediaViewer(
            pages = references.map { (index, reference) ->
                MediaViewerPage(item.record.messageIdHex, index, reference, mine, item.record.sender, item.record.recordedAt)
            },
            initialPage = page,
            controller = controller,
            appState = appState,
            onDismiss = { viewerPage = null },
        )
    }
}

/**
 * Stands in for a media send whose attachments have no preview yet: their count and names, with
 * upload progress or, after a failure, a tap to retry.
 */
@Composable
fun MediaPendingPlaceholder(
    pendings: List<PendingAttachment>,
    failed: Boolean,
    onRetry: (() -> Unit)?,
) {
    // Clickable only when a retry handler exists; otherwise taps do nothing.
    Surface(
        shape = MediaBubbleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = if (onRetry != null) {
            Modifier.combinedClickable(onClick = onRetry)
        } else {
            Modifier
        },
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A failed send shows the error icon; one still uploading shows a small spinner.
            if (failed) {
                Icon(Icons.Filled.ErrorOutline, null, tint = MaterialTheme.colorScheme.error)
            } else {
                Box(modifier = Modifier.size(24.dp).background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(Radii.md))) {
                    MediaImageBubblesContent.loadingSpinner()
                }
            }
            Column {
                Text(
                    text = stringResource(
                        when {
                            // The label has three cases: still uploading; failed with a retry
                            // handler ("tap to retry"); failed with none ("upload failed").
                            !failed -> R.string.media_uploading
                            onRetry != null -> R.string.media_tap_to_retry
                            else -> R.string.media_upload_failed
                        },
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // One line per pending file, each cut to a single line so long names do not grow
                // the bubble.
                pendings.forEach { pending ->
                    Text(pending.fileName, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
        }
    }
}
