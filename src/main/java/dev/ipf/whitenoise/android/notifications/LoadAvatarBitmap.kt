package dev.ipf.whitenoise.android.notifications

import android.graphics.Bitmap

import dev.ipf.whitenoise.android.core.AvatarImageLoader

/**
 * Avatar fetch via [AvatarImageLoader].
 */
internal suspend fun loadAvatarBitmap(url: String?): Bitmap? = AvatarImageLoader.loadBitmap(url)
