package dev.ipf.whitenoise.android.state

// Decode a thumbnail from the handed-off plaintext and publish it into the
// in-memory cache, but only while the account's upload session is still current.
internal suspend fun ConversationController.cacheHandedOffThumbnail(
    plaintextBytes: ByteArray,
    account: String,
    cacheKey: String,
) {
    // A thumbnail that fails to decode is dropped silently, so nothing is cached.
    val thumb = decodeMediaThumbnailOffMain(plaintextBytes) ?: return
    // Checked after the decode suspends, so a session replaced meanwhile never receives a stale
    // thumbnail.
    if (!mediaUploadSessionStillCurrent(account)) return
    appState.cacheMediaThumbnail(cacheKey, thumb)
}
