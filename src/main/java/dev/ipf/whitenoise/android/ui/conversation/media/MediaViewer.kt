/*
 * Full-screen dialog that pages through a message's attachments with a HorizontalPager. Each page
 * is drawn as a photo or a video depending on MediaReferenceParser. The top bar reads the pager's
 * current page and saves or shares that attachment in a coroutine tied to the viewer. Photo pages
 * fetch and decode their bytes and handle pinch and pan through detectViewerGestures. Video pages
 * materialize a local file, build an ExoPlayer for it and recover from player errors in two steps.
 * Only the visible video page counts as active; the others pause. After a second playback failure,
 * the viewer reports it through onVideoPlaybackFailed.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen viewer over the photos and videos of a message: swipe between pages, pinch to zoom
 * photos, play videos, save the current one to the gallery or share it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaViewer(
    pages: List<MediaViewerPage>,
    initialPage: Int,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    onDismiss: () -> Unit,
    onVideoPlaybackFailed: () -> Unit = {},
) {
    // An empty list draws nothing, so no dialog appears. The guard also has to come before the
    // coerceIn below, whose range would be 0..-1.
    if (pages.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // An out-of-range start is clamped. Example: initialPage 7 with 3 pages opens page index 2.
    val pagerState = rememberPagerState(initialPage = initialPage.coerceIn(0, pages.lastIndex)) { pages.size }
    // Resolved here in composition because the save coroutine cannot read resources through
    // stringResource.
    val savedMessage = stringResource(R.string.media_saved)
    val saveFailedMessage = stringResource(R.string.media_save_failed)
    // Turning off the platform width lets the dialog fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            containerColor = Color.Black,
            snackbarHost = { SnackbarHost(snackbarHostState) },
            topBar = {
                TopAppBar(
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Black,
                        titleContentColor = Color.White,
                        navigationIconContentColor = Color.White,
                        actionIconContentColor = Color.White,
                    ),
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                        }
                    },
                    title = {
                        if (pages.size > 1) {
                            // The badge is 1-based: page index 0 of 3 shows 1 and 3. It is hidden
                            // for a single page.
                            Text(stringResource(R.string.media_preview_position_badge, pagerState.currentPage + 1, pages.size))
                        }
                    },
                    actions = {
                        val page = pages[pagerState.currentPage]
                        IconButton(onClick = {
                            scope.launch {
                                // Runs in the viewer's scope, so closing the viewer cancels a save
                                // still in progress.
                                saveAttachmentToGallery(
                                    snackbarHostState, savedMessage, saveFailedMessage, controller,
                                    page.messageIdHex, page.attachmentIndex, page.reference, page.mine, context,
                                )
                            }
                        }) {
                            Icon(Icons.Filled.Download, stringResource(R.string.media_save))
                        }
                        IconButton(onClick = {
                            scope.launch {
                                // Shares the attachment that was current when the button was
                                // tapped.
                                shareAttachment(controller, page.messageIdHex, page.attachmentIndex, page.reference, page.mine, context)
                            }
                        }) {
                            Icon(Icons.Filled.Share, stringResource(R.string.share))
                        }
                    },
                )
            },
        ) { padding ->
            HorizontalPager(state = pagerState, modifier = Modifier.padding(padding).fillMaxSize()) { index ->
                val page = pages[index]
                // Decides per page, so one message can mix video and photo pages.
                if (MediaReferenceParser.isVideoMedia(page.reference)) {
                    // Only the page the pager has settled on is active, so swiping away pauses its
                    // video.
                    VideoViewerPage(page, controller, active = pagerState.currentPage == index, onPlaybackFailed = onVideoPlaybackFailed)
                } else {
                    ImageViewerPage(page, controller)
                }
            }
        }
    }
}

/** One photo, decoded at up to 2560 px, zoomable from fit to 5x. */
@Composable
private fun ImageViewerPage(page: MediaViewerPage, controller: ConversationController) {
    // All page state is keyed by the page, so a reused pager slot starts over.
    var presentation by remember(page) { mutableStateOf<DecodedAttachmentPresentation?>(null) }
    var failed by remember(page) { mutableStateOf(false) }
    LaunchedEffect(page) {
        // Any exception from fetching or decoding ends as null and shows the "couldn't open" text.
        val decoded = runCatching {
            val bytes = attachmentBytes(controller, page.messageIdHex, page.attachmentIndex, page.reference, page.mine)
            withContext(Dispatchers.IO) {
                // If the sampled decode returns null, a plain full-size decode of the same bytes
                // is tried.
                dev.ipf.whitenoise.android.media.MediaPipeline.decodeSampledBitmap(bytes, 2560)
                    ?: BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
        if (decoded != null) presentation = DecodedAttachmentPresentation.Static(decoded) else failed = true
    }
    // The decoded bitmap is this page's own; it is released when the page leaves.
    DisposableEffect(presentation) { PresentationDisposable(presentation) }
    var scale by remember(page) { mutableStateOf(1f) }
    var offset by remember(page) { mutableStateOf(Offset.Zero) }
    // The gesture coroutine is keyed only on the bitmap and is not restarted on each zoom. These
    // holders let it read the current scale and offset and write through the current setters.
    val latestScale = rememberUpdatedState(scale)
    val latestOffset = rememberUpdatedState(offset)
    val onScale = rememberUpdatedState<(Float) -> Unit> { scale = it }
    val onOffset = rememberUpdatedState<(Offset) -> Unit> { offset = it }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        when (val shown = presentation) {
            is DecodedAttachmentPresentation.Static -> {
                // Converted once per decoded bitmap.
                val bitmap = remember(shown) { shown.bitmap.asImageBitmap() }
                Image(
                    bitmap = bitmap,
                    contentDescription = page.reference.fileName,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(bitmap) {
                            // Gets the bitmap size along with the live scale and offset holders.
                            detectViewerGestures(bitmap.width, bitmap.height, latestScale, latestOffset, onScale, onOffset)
                        }
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        },
                )
            }
            is DecodedAttachmentPresentation.Animated -> Unit
            // Before the effect finishes there is no presentation and no failure, so the spinner
            // shows.
            null -> if (failed) {
                Text(stringResource(R.string.media_couldnt_open), color = Color.White)
            } else {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }
}

/**
 * One video: fetched into a local file, then played with the player (poster frame while paused).
 * A playback error re-fetches the file once; a second one drops the cached copy.
 */
@Composable
private fun VideoViewerPage(
    page: MediaViewerPage,
    controller: ConversationController,
    active: Boolean,
    onPlaybackFailed: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val localFile = remember(page) { mutableStateOf<File?>(null) }
    // Set when fetching the file fails and after the first recovery from a player error. A later
    // player error then clears the cache instead of retrying.
    val playbackInvalidated = remember(page) { mutableStateOf(false) }
    // True while an error is being handled; it turns the player controls back into a spinner.
    val cacheInvalidating = remember(page) { mutableStateOf(false) }
    val playbackRecoveryJob = remember(page) { mutableStateOf<Job?>(null) }
    var playing by remember(page) { mutableStateOf(false) }
    var poster by remember(page) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    // The returned result takes the job holder, so a running recovery is tied to this page's
    // lifetime.
    DisposableEffect(page) { PlaybackRecoveryJobDisposer(playbackRecoveryJob) }
    LaunchedEffect(page) {
        // A failed materialize leaves no file. The flag set on the next line then shows "couldn't
        // open", since nothing is invalidating.
        localFile.value = runCatching {
            materializeVideoAttachment(context, controller, page.messageIdHex, page.attachmentIndex, page.reference, page.mine)
        }.getOrNull()
        if (localFile.value == null) playbackInvalidated.value = true
    }
    val file = localFile.value
    // A new file replaces the poster; a null file clears it.
    LaunchedEffect(file) {
        poster = file?.let { f -> withContext(Dispatchers.IO) { videoFrame(f)?.asImageBitmap() } }
    }
    // One player per file. When recovery puts a new file in localFile, a fresh player is built and
    // the previous one's effect is disposed.
    val exo = remember(file) {
        file?.let { f ->
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(Uri.fromFile(f)))
            }
        }
    }
    if (exo != null) {
        DisposableEffect(exo) {
            val listener = object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playing = isPlaying
                }

                // Any player error stops the play state and shows the spinner before the recovery
                // job runs.
                override fun onPlayerError(error: PlaybackException) {
                    playing = false
                    cacheInvalidating.value = true
                    playbackRecoveryJob.value = scope.launch {
                        // Example: the first error finds the flag false and fetches again. A
                        // second error on the new file finds it true, clears the cache and reports
                        // the failure to the caller.
                        if (!playbackInvalidated.value) {
                            // First failure: fetch the file again and try once more.
                            recoverVideoViewerPlayback(
                                context, controller, page.messageIdHex, page.attachmentIndex, page.reference, page.mine,
                                localFile, playbackInvalidated, cacheInvalidating,
                            )
                        } else {
                            clearVideoAttachmentCacheOnPlaybackError(
                                context, controller, page.messageIdHex, page.attachmentIndex, page.reference,
                                localFile, cacheInvalidating,
                            )
                            // Lets the caller react, for example the video tile resetting its own
                            // state.
                            onPlaybackFailed()
                        }
                    }
                }
            }
            // The listener is added before prepare, so errors raised while preparing still reach
            // it.
            exo.addListener(listener)
            exo.prepare()
            // The releaser is the effect's dispose result, so the player is freed when the file
            // changes or the page leaves.
            ExoPlayerReleaser(exo)
        }
        // Leaving the page pauses its video.
        LaunchedEffect(active) { if (!active) exo.pause() }
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        poster?.let { Image(it, page.reference.fileName, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        when {
            // With no player or during error handling: a spinner while work is pending, or
            // "couldn't open" once the fetch failed and nothing is invalidating.
            exo == null || cacheInvalidating.value -> if (playbackInvalidated.value && !cacheInvalidating.value) {
                Text(stringResource(R.string.media_couldnt_open), color = Color.White)
            } else {
                CircularProgressIndicator(color = Color.White)
            }
            else -> IconButton(onClick = { if (playing) exo.pause() else exo.play() }) {
                Icon(
                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    stringResource(if (playing) R.string.voice_message_pause else R.string.voice_message_play),
                    tint = Color.White,
                )
            }
        }
    }
}
