/*
 * Models the avatar viewer's image as loading, failed, or ready, with the raw bytes and the
 * decoded bitmap.
 */
package dev.ipf.whitenoise.android.ui.profile

import android.graphics.Bitmap

internal sealed interface AvatarViewerImageState {
    data object Loading : AvatarViewerImageState
    data object Failed : AvatarViewerImageState
    data class Ready(
        val bytes: ByteArray,
        val bitmap: Bitmap,
    ) : AvatarViewerImageState {
        /**
         * The data class default would hash the array by identity. This hashes its contents
         * instead, then mixes in the bitmap's hash with the 31 multiplier.
         */
        override fun hashCode(): Int {
            var result = bytes.contentHashCode()
            result = 31 * result + bitmap.hashCode()
            return result
        }
    }
}
