/*
 * Persists uploaded media bytes in the shared disk media cache under the confirmed key, passing
 * the ciphertext tag as the entry's encrypted hash.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.media.DiskByteCachePublicationToken

internal fun ConversationController.cacheUploadedMedia(
    confirmedKey: String,
    bytesToPersist: ByteArray,
    publicationToken: DiskByteCachePublicationToken,
    ciphertextTag: String,
) {
    appState.diskMediaCache.put(
        cacheKey = confirmedKey,
        bytes = bytesToPersist,
        publicationToken = publicationToken,
        encryptedHash = ciphertextTag,
    )
}
