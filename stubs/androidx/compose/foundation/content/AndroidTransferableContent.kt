// Stand-in for the Android-only androidx.compose.foundation.content.TransferableContent.consume(predicate).
// The clip entry is read as Android ClipData: directly when it holds one, else from the desktop
// (AWT) transferable (files as file Uris, text as text). Items the predicate accepts are consumed;
// the content is returned while anything is left, or null when all was consumed. (Content holding only
// the remaining items cannot be built here, its constructor being internal; the default handling that
// gets it pastes the text part, which is what remains after the Uri items were taken.)
@file:JvmName("StubAndroidTransferableContentKt")
@file:OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
package androidx.compose.foundation.content

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.attachClipDescription
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.net.URLConnection

@ExperimentalFoundationApi
fun TransferableContent.consume(predicate: (ClipData.Item) -> Boolean): TransferableContent? {
    val clip = clipEntry.asClipData() ?: return this
    clipMetadata.attachClipDescription(clip.description)
    // Every item is offered to the predicate (no short-circuit), as on Android.
    val remaining = (0 until clip.itemCount).map { clip.getItemAt(it) }.filterNot(predicate)
    return if (remaining.isEmpty()) null else this
}

/** The entry as Android ClipData, or null when it holds nothing readable. */
private fun ClipEntry.asClipData(): ClipData? {
    val native = nativeClipEntry
    if (native is ClipData) return native
    val transferable = native as? Transferable ?: return null
    val items = ArrayList<ClipData.Item>()
    val mimeTypes = LinkedHashSet<String>()
    if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        (transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)?.filterIsInstance<File>()?.forEach { file ->
            items += ClipData.Item(Uri.fromFile(file))
            mimeTypes += URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        }
    }
    if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        (transferable.getTransferData(DataFlavor.stringFlavor) as? String)?.let {
            items += ClipData.Item(it)
            mimeTypes += ClipDescription.MIMETYPE_TEXT_PLAIN
        }
    }
    if (items.isEmpty()) return null
    val clip = ClipData(ClipDescription("", mimeTypes.toTypedArray()), items.first())
    items.drop(1).forEach(clip::addItem)
    return clip
}
