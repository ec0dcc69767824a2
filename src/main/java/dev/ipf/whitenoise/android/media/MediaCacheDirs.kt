package dev.ipf.whitenoise.android.media

/**
 * Centralizes media cache-directory names so writers and readers use the same values.
 */
internal object MediaCacheDirs {
    /**
     * Values are directory names on disk, so renaming one orphans files already cached under the
     * old name.
     */
    const val SHARED = "shared_media"
    const val COMPOSER_PASTE = "composer_paste"
    const val VOICE = "voice_attachments"
    const val VIDEO = "video_attachments"
}
