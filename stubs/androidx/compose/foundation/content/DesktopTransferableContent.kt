// Stand-in for Compose desktop's TransferableContent.hasMediaType (TransferableContent.skiko.kt in
// foundation-desktop), which always answers false. As on Android, content given as Android ClipData has a
// media type when its clip description has a matching MIME type; anything else still has none. readPlainText
// stays as on desktop (null). The file class has the jar's name and the same members, so it is found first
// (target/classes comes before the jars on the class path).
@file:JvmName("TransferableContent_skikoKt")
@file:OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
package androidx.compose.foundation.content

import android.content.ClipData
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry

// Desktop's MediaType constants carry no MIME type (their representation is empty): these are Android's.
private val androidMimeTypes = mapOf(
    MediaType.Text to "text/*", MediaType.PlainText to "text/plain", MediaType.HtmlText to "text/html",
    MediaType.Image to "image/*", MediaType.All to "*/*",
)

fun TransferableContent.hasMediaType(mediaType: MediaType): Boolean =
    (clipEntry.nativeClipEntry as? ClipData)?.description?.hasMimeType(androidMimeTypes[mediaType] ?: mediaType.representation) == true

fun ClipEntry.readPlainText(): String? = null
