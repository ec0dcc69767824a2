/*
 * Shows an avatar full screen in a dialog and saves it to the gallery. The picture is downloaded
 * and decoded once per url off the main thread into a Loading, Failed or Ready state; Ready keeps
 * both the raw bytes, which are what get saved, and the bitmap, which is shown and later released
 * through a DisposableEffect. Zoom and pan live in two url-keyed states that a pointer loop on the
 * image writes and a graphicsLayer reads, while a second pointer handler on the background
 * dismisses on a downward drag. The mime type and file name helpers give the save its type and
 * name.
 */
package dev.ipf.whitenoise.android.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import dev.ipf.whitenoise.android.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The current zoom of the full-screen avatar. */
internal fun avatarFullScreenScale(scaleState: MutableState<Float>): Float = scaleState.value

internal fun State<Float>.zoomableAvatarScale(): Float = value

internal fun State<Offset>.zoomableAvatarOffset(): Offset = value

internal fun State<(Float) -> Unit>.zoomableAvatarOnScaleChange(): (Float) -> Unit = value

internal fun State<(Offset) -> Unit>.zoomableAvatarOnOffsetChange(): (Offset) -> Unit = value

/**
 * The image type of avatar bytes, read from their first bytes (PNG, JPEG, GIF, WebP), else from
 * the file name's extension; JPEG when neither tells.
 */
internal fun avatarViewerMimeType(bytes: ByteArray, fileName: String): String {
    // Compares the first bytes to a signature one by one, masking each byte to 0..255 so values
    // such as 0xFF compare as unsigned; input shorter than the signature never matches.
    fun startsWith(vararg prefix: Int) =
        bytes.size >= prefix.size && prefix.indices.all { bytes[it].toInt() and 0xFF == prefix[it] }
    // Byte signatures are checked before the extension, so a file named avatar.png whose bytes are
    // JPEG is typed image/jpeg.
    return when {
        // With unknown bytes the extension decides, case-insensitively: "me.PNG" gives image/png;
        // a name with no dot gives an empty extension and falls through to image/jpeg.
        startsWith(0x89, 0x50, 0x4E, 0x47) -> "image/png"
        startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
        startsWith(0x47, 0x49, 0x46, 0x38) -> "image/gif"
        // "RIFF" .... "WEBP"
        bytes.size >= 12 && startsWith(0x52, 0x49, 0x46, 0x46) &&
            String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> when (fileName.substringAfterLast('.', "").lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }
}

/** The file name a saved avatar gets: the link's last path part, else a fixed name. */
internal fun avatarFileName(url: String): String =
    url.substringBefore('?').substringAfterLast('/').takeIf { it.isNotBlank() } ?: "avatar.jpg"

/**
 * Full-screen avatar: loads the picture at [url], zooms and pans with two fingers (or one while
 * zoomed), closes on a downward drag while not zoomed, and saves the picture to the gallery.
 */
@Composable
internal fun AvatarViewer(url: String, onDismiss: () -> Unit) {
    // Captured here for the save call, which runs in a coroutine outside composition.
    val context = LocalContext.current
    // Tied to this composable, so a save still running is cancelled when the viewer leaves
    // composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Both messages are resolved during composition because stringResource cannot be called from
    // the save coroutine.
    val savedMessage = stringResource(R.string.media_saved)
    val saveFailedMessage = stringResource(R.string.media_save_failed)
    // The download and decode run off the main thread.
    val image by produceState<AvatarViewerImageState>(AvatarViewerImageState.Loading, url) {
        value = withContext(Dispatchers.IO) {
            // A failed download (null bytes) and bytes that cannot be decoded both end in Failed;
            // Ready requires both the bytes and the bitmap.
            val bytes = fetchAvatarBytes(url)
            val bitmap = bytes?.let(::decodeAvatarBitmap)
            if (bytes != null && bitmap != null) {
                AvatarViewerImageState.Ready(bytes, bitmap)
            } else {
                AvatarViewerImageState.Failed
            }
        }
    }
    // Null while loading or failed; it gates the save button and gives the bitmap to the
    // DisposableEffect.
    val ready = image as? AvatarViewerImageState.Ready
    // The decoded bitmap is recycled once the viewer stops showing it.
    DisposableEffect(ready?.bitmap) { AvatarBitmapDisposable(ready?.bitmap) }

    // Zoom and pan reset to 1 and zero when the url changes.
    val scaleState = remember(url) { mutableStateOf(1f) }
    val offsetState = remember(url) { mutableStateOf(Offset.Zero) }
    // The pointer loop below is keyed only on the bitmap, so it reads these callbacks through
    // updated state instead of restarting when they change.
    val latestOnScaleChange = rememberUpdatedState<(Float) -> Unit> { scaleState.value = it }
    val latestOnOffsetChange = rememberUpdatedState<(Offset) -> Unit> { offsetState.value = it }
    // Drag distance past which the background handler dismisses, 120 dp in pixels for the current
    // density.
    val dismissThresholdPx = with(LocalDensity.current) { 120.dp.toPx() }
    // Read during composition so that crossing scale 1 recomposes and restarts the background drag
    // handler, which is keyed on this value.
    val zoomed = avatarFullScreenScale(scaleState) > 1f

    // Platform default width is turned off so the black background can fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                // Restarted when the zoom crosses 1, since the handler only claims drags unzoomed.
                .pointerInput(zoomed, AvatarFullScreenDragHandler(scaleState, dismissThresholdPx, onDismiss)),
        ) {
            when (val state = image) {
                AvatarViewerImageState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                AvatarViewerImageState.Failed -> Text(
                    text = stringResource(R.string.media_couldnt_open),
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center),
                )
                is AvatarViewerImageState.Ready -> {
                    // The conversion is remembered per bitmap so recompositions from zooming do
                    // not wrap it again.
                    val bitmap = remember(state.bitmap) { state.bitmap.asImageBitmap() }
                    Image(
                        bitmap = bitmap,
                        contentDescription = stringResource(R.string.profile_view_picture),
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(state.bitmap) {
                                // Each gesture starts from the first down even if another handler
                                // has consumed it, so zoom still works when the background handler
                                // has also seen the touch.
                                awaitEachGesture {
                                    awaitFirstDown(requireUnconsumed = false)
                                    // Gets the bitmap's own size, which together with the scale
                                    // and offset it reads and writes through the given states sets
                                    // the pan.
                                    zoomablePointerLoop(
                                        bitmapWidth = state.bitmap.width,
                                        bitmapHeight = state.bitmap.height,
                                        latestScale = scaleState,
                                        latestOffset = offsetState,
                                        latestOnScaleChange = latestOnScaleChange,
                                        latestOnOffsetChange = latestOnOffsetChange,
                                    )
                                }
                            }
                            .graphicsLayer {
                                // Scale and offset are read inside the layer block, so each change
                                // redraws the layer without recomposing the image.
                                scaleX = scaleState.value
                                scaleY = scaleState.value
                                translationX = offsetState.value.x
                                translationY = offsetState.value.y
                            },
                    )
                }
            }
            // Close is always offered; save appears only once the picture is ready.
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close), tint = Color.White)
                }
                if (ready != null) {
                    IconButton(onClick = {
                        scope.launch {
                            // The saved bytes are the downloaded ones, not the decoded bitmap, so
                            // the file keeps its original format and quality.
                            saveAvatarToGallery(
                                snackbarHostState = snackbarHostState,
                                savedMessage = savedMessage,
                                saveFailedMessage = saveFailedMessage,
                                context = context,
                                bytes = ready.bytes,
                                fileName = avatarFileName(url),
                            )
                        }
                    }) {
                        Icon(Icons.Default.Download, contentDescription = stringResource(R.string.media_save), tint = Color.White)
                    }
                }
            }
            // Shows the saved and failed messages from the save call at the bottom of the dialog.
            SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }
}
