package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.media.DiskByteCachePublicationToken

import kotlinx.coroutines.CoroutineScope

// Persist the handed-off bytes into the disk media cache under the given
// publication token and ciphertext tag.
internal fun CoroutineScope.persistHandedOffMedia(
    controller: ConversationController,
    cacheKey: String,
    bytesToPersist: ByteArray,
    publicationToken: DiskByteCachePublicationToken,
    ciphertextTag: String,
) {
    // Unlike the thumbnail path, this write is not gated on the upload session still being
    // current; the publication token is passed through unchanged with the ciphertext tag.
    controller.appState.diskMediaCache.put(cacheKey, bytesToPersist, publicationToken, ciphertextTag)
}
