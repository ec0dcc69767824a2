// Stand-in for androidx.media3.common.MediaItem (Google's media3, an Android-only AAR): only the
// URI form the app plays from.
package androidx.media3.common

import android.net.Uri

/** What a player plays: here just a content or file URI. */
class MediaItem private constructor(val uri: Uri) {
    companion object {
        fun fromUri(uri: Uri): MediaItem = MediaItem(uri)
    }
}
