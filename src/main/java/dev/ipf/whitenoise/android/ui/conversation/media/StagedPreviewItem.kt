/*
 * Wraps a staged attachment Uri and tags it as either a document or media.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import android.net.Uri

sealed class StagedPreviewItem {
    abstract val uri: Uri

    data class Document(override val uri: Uri) : StagedPreviewItem()

    data class Media(override val uri: Uri) : StagedPreviewItem()
}
