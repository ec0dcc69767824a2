/*
 * Shows a conversation's shared media as tabs, one per kind: images and videos in an adaptive
 * grid, files, voice messages and links in a list. The tiles are rebuilt from the controller's
 * timeline, account id and media references on each recomposition, and the chosen tab picks which
 * list is drawn. A link tap starts a view intent at once, while any other tap stores the tile in
 * `selected`, which opens an action dialog for its attachment. The dialog hands view, save and
 * share to `appState.launchMutation` and closes straight away.
 */
package dev.ipf.whitenoise.android.ui.medialibrary

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.media.cachedVideoAttachmentFile
import dev.ipf.whitenoise.android.ui.conversation.media.openVideoTile
import dev.ipf.whitenoise.android.ui.conversation.media.thumbhashToImageBitmap
import java.io.File
import kotlinx.coroutines.launch

/** The library's tabs, in order. */
private enum class SharedMediaTab(val labelRes: Int, val emptyRes: Int) {
    /**
     * Declaration order is the tab order: the tab row iterates `entries` and marks `tab.ordinal`
     * as selected, so reordering entries reorders the tabs.
     */
    Images(R.string.shared_media_tab_images, R.string.shared_media_empty_images),
    Videos(R.string.shared_media_tab_videos, R.string.shared_media_empty_videos),
    Files(R.string.shared_media_tab_files, R.string.shared_media_empty_files),
    Voice(R.string.shared_media_tab_voice, R.string.shared_media_empty_voice),
    Links(R.string.shared_media_tab_urls, R.string.shared_media_empty_urls),
}

/**
 * The conversation's shared media: images, videos, files, voice messages and links from the
 * loaded timeline. Tapping an attachment offers view (open in another app), save and share;
 * tapping a link opens it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SharedMediaScreen(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Plain `remember`, so the chosen tab starts again at Images whenever this composition is
    // recreated.
    var tab by remember { mutableStateOf(SharedMediaTab.Images) }
    // Null means no dialog; only non-link taps set it, and the dialog's `onDismiss` clears it.
    var selected by remember { mutableStateOf<SharedMediaTile?>(null) }
    // Not remembered, so the tiles are rebuilt on every recomposition of this screen, tab switches
    // included.
    val tiles = buildSharedMediaTiles(
        controller.timeline,
        controller.conversationAccountIdHex.orEmpty(),
        controller.mediaReferences,
    )
    val onTapTile: (SharedMediaTile) -> Unit = { tile ->
        if (tile is SharedMediaTile.Link) {
            // When no app can take the URL, `startActivity` throws; the failure becomes a message
            // instead of a crash.
            runCatching {
                // `FLAG_ACTIVITY_NEW_TASK` lets the start succeed even when the context is not an
                // Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tile.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { appState.present(R.string.media_no_app_to_open) }
        } else {
            // Setting this recomposes the screen and shows `MediaTileActions` for the tile's
            // attachment.
            selected = tile
        }
    }

    // The scaffold's padding is applied to the column so the tabs start below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.shared_media)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.shared_media_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            ScrollableTabRow(selectedTabIndex = tab.ordinal) {
                SharedMediaTab.entries.forEach { entry ->
                    Tab(selected = tab == entry, onClick = { tab = entry }, text = { Text(stringResource(entry.labelRes)) })
                }
            }
            // The `when` is exhaustive over the enum, so a new tab does not compile until it is
            // mapped to a list here.
            val current: List<SharedMediaTile> = when (tab) {
                SharedMediaTab.Images -> tiles.images
                SharedMediaTab.Videos -> tiles.videos
                SharedMediaTab.Files -> tiles.files
                SharedMediaTab.Voice -> tiles.voice
                SharedMediaTab.Links -> tiles.links
            }
            when {
                // Checked first, so an empty tab shows its own `emptyRes` message rather than an
                // empty grid or list.
                current.isEmpty() -> Text(
                    stringResource(tab.emptyRes),
                    modifier = Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Adaptive columns fit as many 104dp cells as the width allows and share the rest;
                // a 360dp width gives 3 columns of 120dp.
                tab == SharedMediaTab.Images || tab == SharedMediaTab.Videos -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 104.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Keys keep each cell's remembered state with its tile across updates; lazy
                    // lists throw on duplicate keys, so keys must stay unique within a tab.
                    items(current, key = { it.key }) { tile -> VisualTile(tile, controller, onTapTile) }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // `ListTile` takes a no-argument click, so the tile is bound into a
                    // `MediaTileTap` here.
                    items(current, key = { it.key }) { tile -> ListTile(tile, appState, MediaTileTap(onTapTile, tile)) }
                }
            }
        }
    }

    // Links never reach the dialog: `onTapTile` does not select them, and `tileRow` returns null
    // for them.
    selected?.let { tile ->
        val row = tileRow(tile)
        if (row != null) {
            MediaTileActions(appState, controller, row, onDismiss = { selected = null })
        }
    }
}

/** The attachment a tile stands for (links have none). */
private fun tileRow(tile: SharedMediaTile): SharedMediaRow? = when (tile) {
    is SharedMediaTile.Image -> tile.row
    is SharedMediaTile.Video -> tile.row
    is SharedMediaTile.File -> tile.row
    is SharedMediaTile.Voice -> tile.row
    is SharedMediaTile.Link -> null
}

/**
 * An image or video square, drawn from the attachment's thumbhash. A video is made playable
 * (downloaded into the video cache) before its tap is reported.
 */
@Composable
private fun VisualTile(tile: SharedMediaTile, controller: ConversationController, onTapTile: (SharedMediaTile) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A tile without an attachment draws nothing.
    val row = tileRow(tile) ?: return
    // Keyed on the tile, so a reused cell does not inherit another tile's file or failure state;
    // both are handed to `openVideoTile`.
    val localFile = remember(tile.key) { mutableStateOf<File?>(null) }
    val failed = remember(tile.key) { mutableStateOf(false) }
    // Decoding reruns only when the thumbhash changes; no thumbhash gives a null preview and the
    // placeholder icon below.
    val preview = remember(row.reference.thumbhash) { row.reference.thumbhash?.let { thumbhashToImageBitmap(it) } }
    Box(
        modifier = Modifier
            .padding(2.dp)
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable {
                if (tile is SharedMediaTile.Video) {
                    // This scope belongs to the tile's composition, so scrolling the tile away
                    // cancels a video still being prepared.
                    scope.launch {
                        val file = cachedVideoAttachmentFile(context, row.messageIdHex, row.attachmentIndex, row.reference)
                        openVideoTile(
                            MediaTileFileTap(onTapTile, tile), file, context, controller,
                            row.messageIdHex, row.attachmentIndex, row.reference, row.mine, localFile, failed,
                        )
                    }
                } else {
                    // Images report their tap immediately; only videos go through file
                    // preparation.
                    MediaTileTap(onTapTile, tile)()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (preview != null) {
            // Crop fills the square cell and trims the overflow instead of letterboxing.
            Image(preview, contentDescription = row.reference.fileName, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Icons.Filled.Image, contentDescription = row.reference.fileName)
        }
        // The play icon is a later child of the Box, so it is drawn centred on top of the preview.
        if (tile is SharedMediaTile.Video) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/** A file, voice message or link as a list row. */
@Composable
private fun ListTile(tile: SharedMediaTile, appState: WhiteNoiseAppState, onClick: () -> Unit) {
    // Links show their URL; attachments show their file name, or an empty title when there is
    // none.
    val title = when (tile) {
        is SharedMediaTile.Link -> tile.url
        else -> tileRow(tile)?.reference?.fileName.orEmpty()
    }
    // The sender id is turned into a display name by `appState.displayName` below.
    val sender = when (tile) {
        is SharedMediaTile.Link -> tile.sender
        else -> tileRow(tile)?.sender.orEmpty()
    }
    ListItem(
        headlineContent = { Text(title, maxLines = 2) },
        supportingContent = { Text(appState.displayName(sender)) },
        leadingContent = {
            Icon(
                when (tile) {
                    is SharedMediaTile.Voice -> Icons.Filled.Mic
                    else -> Icons.Filled.Description
                },
                contentDescription = null,
            )
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** View (in another app), save or share one attachment. */
@Composable
private fun MediaTileActions(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    row: SharedMediaRow,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Set to true before the view work starts and passed into `openFileAttachment`; while true the
    // View button is disabled.
    val inFlight = remember { mutableStateOf(false) }
    // Resolved here because `stringResource` works only during composition, not inside the
    // launched work, so plain strings are passed along.
    val noOpenApp = stringResource(R.string.media_no_app_to_open)
    val couldntOpen = stringResource(R.string.media_couldnt_open)
    // The work runs in the app's scope, so closing the dialog does not cancel it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(row.reference.fileName.ifBlank { stringResource(R.string.shared_media_file_actions) }) },
        text = {
            Column {
                TextButton(
                    enabled = !inFlight.value,
                    onClick = {
                        inFlight.value = true
                        appState.launchMutation {
                            // The dialog is dismissed right after launching, so any message about
                            // the result comes through `appState`, not this dialog.
                            openFileAttachment(appState, noOpenApp, couldntOpen, context, row, controller, inFlight)
                        }
                        onDismiss()
                    },
                ) { Text(stringResource(R.string.shared_media_view)) }
                // Save has no in-flight guard; each tap launches its own save and closes the
                // dialog.
                TextButton(onClick = {
                    appState.launchMutation { saveSharedMedia(appState, row, controller, context) }
                    onDismiss()
                }) { Text(stringResource(R.string.shared_media_save)) }
                // Share gets the couldn't-open text for its own failure message, resolved during
                // composition above.
                TextButton(onClick = {
                    appState.launchMutation { shareFileMedia(context, row, controller, appState, couldntOpen) }
                    onDismiss()
                }) { Text(stringResource(R.string.shared_media_share)) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
