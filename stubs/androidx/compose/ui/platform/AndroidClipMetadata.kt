// Stand-in for the Android-only androidx.compose.ui.platform.ClipMetadata.clipDescription. Desktop's
// ClipMetadata carries nothing, so the description is the one TransferableContent.consume (stub, same
// folder tree) worked out from the clip entry and registered for this metadata.
@file:JvmName("StubAndroidClipMetadataKt")
package androidx.compose.ui.platform

import android.content.ClipDescription
import java.util.WeakHashMap

private val descriptions = WeakHashMap<ClipMetadata, ClipDescription>()

/** Registers the description of the clip this metadata belongs to. */
fun ClipMetadata.attachClipDescription(description: ClipDescription) {
    synchronized(descriptions) { descriptions[this] = description }
}

/** The clip's description (label and MIME types); empty when none was registered. */
val ClipMetadata.clipDescription: ClipDescription
    get() = synchronized(descriptions) { descriptions[this] } ?: ClipDescription("", emptyArray())
