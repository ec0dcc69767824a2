package dev.ipf.whitenoise.android.ui.profile

import dev.ipf.whitenoise.android.core.SafeHttpsGet

/** Fetches the avatar bytes with a size cap and connect/read timeouts. */
internal fun fetchAvatarBytes(url: String): ByteArray? =
    SafeHttpsGet.get(url, maxBytes = 8 * 1024 * 1024, connectTimeoutMs = 5_000, readTimeoutMs = 15_000)
