/*
 * Shows one video attachment as a tile and opens it in MediaViewer on tap. If a valid cached copy
 * exists, the tile takes its poster frame from that copy at once. Otherwise a tap launches a
 * coroutine that hands the cache target and the tile's state holders to openVideoTile. When that
 * opens the viewer, the poster is also filled in if it was missing. All per-tile state is keyed by
 * message id and attachment index and lives in mutable holders, so helper functions can write it
 * directly. The last launched job is kept in one holder and handed to the disposal effect. A
 * playback error reported by the viewer starts recoverVideoBubble on that same holder.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single video: its poster frame (or thumbhash) with a play button. A tap fetches the video
 * into a local file (reusing a valid cached copy) and opens it in the media viewer. A pending
 * upload shows a spinner; a failed one offers [onTapFailed].
 */
@Composable
fun MediaVideoBubble(
    messageId: String,
    index: Int,
    reference: MediaAttachmentReferenceFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onLongPress: (() -> Unit)?,
    pendingOverlay: Boolean = false,
    failed: Boolean = false,
    onTapFailed: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Cached or fetched copy of the video; filled by the cache check below or by openVideoTile.
    val localFile = remember(messageId, index) { mutableStateOf<File?>(null) }
    val posterBitmap = remember(messageId, index) { mutableStateOf<ImageBitmap?>(null) }
    // Only handed to recoverVideoBubble; this composable never reads it.
    val durationMs = remember(messageId, index) { mutableStateOf(0L) }
    val loading = remember(messageId, index) { mutableStateOf(false) }
    // Kept apart from the failed parameter, which reflects the send. This flag is passed to
    // openVideoTile, and either one shows the retry icon.
    val tileFailed = remember(messageId, index) { mutableStateOf(false) }
    val viewerOpen = remember(messageId, index) { mutableStateOf(false) }
    // Holds the most recent fetch or recovery job. Each new launch replaces it, so only the latest
    // job is reachable at disposal.
    val playbackRecoveryJob = remember(messageId, index) { mutableStateOf<Job?>(null) }
    // Decoded once per thumbhash; used until a real poster frame exists.
    val placeholder = remember(reference.thumbhash) { reference.thumbhash?.let(::thumbhashToImageBitmap) }
    // A job started for this tile (fetch or recovery) ends with the tile.
    DisposableEffect(messageId, index) { PlaybackRecoveryJobDisposable(playbackRecoveryJob) }
    // A copy cached earlier gives the poster frame without a download.
    LaunchedEffect(messageId, index, pendingOverlay) {
        // A pending upload has no stored copy to look up yet.
        if (pendingOverlay) return@LaunchedEffect
        // When the helper rejects the cached file, nothing is set, and the first tap goes through
        // the fetch path.
        val cached = validatedAttachmentCacheFile(loadCachedVideoAttachmentFile(context, messageId, index, reference))
            ?: return@LaunchedEffect
        localFile.value = cached
        // Frame extraction reads the file, so it runs on the IO dispatcher.
        posterBitmap.value = withContext(Dispatchers.IO) {
            videoFrame(cached)?.asImageBitmap()
        }
    }
    val retryLabel = stringResource(R.string.media_tap_to_retry)
    // 240 dp wide with a 16:9 default, so a video with unknown size is 240 × 135 dp.
    Box(
        modifier = Modifier
            .width(240.dp)
            .aspectRatio(mediaAspectRatio(reference) ?: (16f / 9f))
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(
                onClick = {
                    when {
                        // A failed send takes priority: the tap goes to onTapFailed, or does
                        // nothing when none is given.
                        failed -> onTapFailed?.invoke()
                        // Ignored while uploading or while a fetch is already running, so repeated
                        // taps never start two jobs.
                        pendingOverlay || loading.value -> Unit
                        else -> {
                            // Set before launching, so the spinner shows and a second tap is
                            // blocked in the same frame.
                            loading.value = true
                            // Stored so the disposal effect can reach the job if the tile leaves
                            // mid-fetch.
                            playbackRecoveryJob.value = scope.launch {
                                try {
                                    // Target path in the attachment cache for this message and
                                    // index, handed to openVideoTile as f.
                                    val target = loadCachedVideoAttachmentFile(context, messageId, index, reference)
                                    openVideoTile(
                                        onTap = { file ->
                                            viewerOpen.value = true
                                            if (posterBitmap.value == null) {
                                                // Gives the tile a poster frame after its first
                                                // playback, if the cache check found none.
                                                posterBitmap.value = videoFrame(file)?.asImageBitmap()
                                            }
                                        },
                                        f = target,
                                        context = context,
                                        controller = controller,
                                        messageIdHex = messageId,
                                        attachmentIndex = index,
                                        reference = reference,
                                        mine = mine,
                                        localFile = localFile,
                                        failed = tileFailed,
                                    )
                                } finally {
                                    // Clears the spinner on success, failure or cancellation.
                                    loading.value = false
                                }
                            }
                        }
                    }
                },
                onLongClick = onLongPress,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A real poster frame wins over the thumbhash.
        val shown = posterBitmap.value ?: placeholder
        if (shown != null) {
            Image(shown, reference.fileName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        when {
            // Precedence is spinner, then retry icon, then play button.
            pendingOverlay || loading.value -> MediaImageBubblesContent.loadingSpinner()
            failed || tileFailed.value -> Icon(Icons.Filled.Refresh, retryLabel, tint = Color.White)
            else -> Surface(color = Color.Black.copy(alpha = 0.4f), shape = RoundedCornerShape(50)) {
                MediaPreviewContent.playIcon()
            }
        }
    }
    // Single-page viewer; the page's sender and time are left empty and zero because this
    // composable has neither.
    if (viewerOpen.value) {
        MediaViewer(
            pages = listOf(MediaViewerPage(messageId, index, reference, mine, "", 0uL)),
            initialPage = 0,
            controller = controller,
            appState = appState,
            onDismiss = { viewerOpen.value = false },
            onVideoPlaybackFailed = {
                // The bad copy is dropped and the poster reset, so the next tap fetches afresh.
                playbackRecoveryJob.value = scope.launch {
                    loading.value = true
                    // Gets the tile's own state holders, so the tile redraws from whatever the
                    // recovery leaves in them.
                    recoverVideoBubble(
                        context, controller, messageId, index, reference, localFile, posterBitmap, durationMs, loading,
                    )
                }
            },
        )
    }
}
