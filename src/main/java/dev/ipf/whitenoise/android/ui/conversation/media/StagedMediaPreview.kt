/*
 * Shows the attachments a user has picked, before sending, in a full-screen black dialog. A
 * remembered index chooses which item is shown large, and the thumbnail strip and the remove
 * button both change that index. Each picture is decoded once per attachment by
 * rememberStagedPicture: image bytes for images, else the stored thumbhash. The caption and the
 * add-menu state stay local to the dialog. Removing, adding and sending go to the caller through
 * callbacks, and the caller owns and updates the staged list.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.media.MediaPipeline
import dev.ipf.whitenoise.android.media.Thumbhash
import dev.ipf.whitenoise.android.state.PendingAttachment
import dev.ipf.whitenoise.android.ui.theme.Radii

/** A picked attachment waiting in the preview: where it came from and its read bytes. */
data class StagedAttachment(
    val item: StagedPreviewItem,
    val attachment: PendingAttachment,
)

/**
 * The prefix test ignores case, so a media type such as "Video/mp4" still counts as video.
 */
private fun PendingAttachment.isVideo() = mediaType.startsWith("video/", ignoreCase = true)

/**
 * The same case-insensitive prefix test as isVideo, applied to images.
 */
private fun PendingAttachment.isImage() = mediaType.startsWith("image/", ignoreCase = true)

/** A small picture of a staged attachment: the image itself, else its thumbhash (videos). */
@Composable
private fun rememberStagedPicture(attachment: PendingAttachment): ImageBitmap? = remember(attachment) {
    /**
     * The result is null when neither branch yields a bitmap, for example a document with no
     * thumbhash; callers then draw a document icon instead.
     */
    when {
        // Only images are decoded from their plaintext bytes. The remember key means the decode
        // runs again only when a different attachment is passed.
        attachment.isImage() -> MediaPipeline.decodeSampledBitmap(attachment.plaintextBytes, 640)?.asImageBitmap()
        else -> attachment.thumbhash?.let { Thumbhash.decodeToBitmap(it) }?.asImageBitmap()
    }
}

/**
 * The picked photos, videos and documents before they are sent: the current one large with its
 * position, a strip of all of them, remove, add more (photos or documents), a caption and send.
 */
@Composable
fun StagedMediaPreview(
    staged: List<StagedAttachment>,
    onRemove: (Int) -> Unit,
    onAddMedia: () -> Unit,
    onAddDocument: () -> Unit,
    onSend: (caption: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // This returns before any remember call, so the dialog is not shown for an empty list, and
    // current, caption and menu state start again if the list later refills.
    if (staged.isEmpty()) return
    // This index can point past the end after the caller shrinks the list, so it is only read
    // through shown below.
    var current by remember { mutableStateOf(0) }
    var caption by remember { mutableStateOf("") }
    var addMenuOpen by remember { mutableStateOf(false) }
    // Clamps the stale index. With 3 items and current 2, if the caller drops one item, shown
    // becomes 1.
    val shown = current.coerceIn(0, staged.lastIndex)
    // Turning off the platform default width lets the dialog fill the whole screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { MediaPreviewContent.closeIcon() }
                // The position badge is 1-based: shown 0 of 3 items reads as 1 of 3.
                Text(
                    text = stringResource(R.string.media_preview_position_badge, shown + 1, staged.size),
                    color = Color.White,
                    modifier = Modifier.weight(1f),
                )
                // The index moves back one step, but never below 0. Removing item 2 of 3 then
                // shows item 1. Removing item 0 keeps index 0, which becomes the next item once
                // the caller drops it.
                IconButton(onClick = {
                    onRemove(shown)
                    current = (shown - 1).coerceAtLeast(0)
                }) { MediaPreviewContent.removeIcon() }
            }
            // The weight gives the large preview all the height left over between the top row, the
            // strip and the caption row.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val attachment = staged[shown].attachment
                val picture = rememberStagedPicture(attachment)
                // When no picture is available, the file's name is shown under a generic document
                // icon instead.
                if (picture != null) {
                    Image(picture, attachment.fileName, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.Description, null, Modifier.size(64.dp), tint = Color.White)
                        Text(attachment.fileName, color = Color.White)
                    }
                }
                // The play icon is drawn over whatever the box holds, whether that is a thumbhash
                // picture or the document icon.
                if (attachment.isVideo()) MediaPreviewContent.playIcon()
            }
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each thumbnail remembers its own picture. Tapping one only changes current,
                // which moves the large preview and the border.
                itemsIndexed(staged) { index, entry ->
                    val picture = rememberStagedPicture(entry.attachment)
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(Radii.sm))
                            .border(if (index == shown) 2.dp else 0.dp, Color.White, RoundedCornerShape(Radii.sm))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { current = index },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (picture != null) Image(picture, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        if (entry.attachment.isVideo()) MediaPreviewContent.smallPlayIcon()
                    }
                }
                // The add button is a trailing strip item, and its Box anchors the dropdown menu
                // under it.
                item {
                    Box {
                        IconButton(onClick = { addMenuOpen = true }, modifier = Modifier.size(56.dp)) {
                            MediaPreviewContent.addMoreIcon()
                        }
                        // Each menu item closes the menu before calling out, so the menu is
                        // already hidden when the picker opens.
                        DropdownMenu(expanded = addMenuOpen, onDismissRequest = { addMenuOpen = false }) {
                            DropdownMenuItem(
                                text = MediaPreviewContent.photoLibraryLabel,
                                onClick = {
                                    addMenuOpen = false
                                    onAddMedia()
                                },
                            )
                            DropdownMenuItem(
                                text = MediaPreviewContent.documentLabel,
                                onClick = {
                                    addMenuOpen = false
                                    onAddDocument()
                                },
                            )
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The caption lives only in this dialog and is not cleared here after sending.
                OutlinedTextField(
                    value = caption,
                    onValueChange = { caption = it },
                    placeholder = MediaPreviewContent.captionPlaceholder,
                    modifier = Modifier.weight(1f),
                    maxLines = 4,
                )
                // The caption is trimmed, and a blank one is sent as null: "  hi " becomes "hi",
                // while "   " becomes null.
                IconButton(
                    onClick = { onSend(caption.trim().ifEmpty { null }) },
                    modifier = Modifier.background(MaterialTheme.colorScheme.primary, RoundedCornerShape(50)),
                ) {
                    MediaPreviewContent.sendIcon()
                }
            }
        }
    }
}
