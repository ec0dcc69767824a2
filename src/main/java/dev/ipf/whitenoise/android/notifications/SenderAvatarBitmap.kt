package dev.ipf.whitenoise.android.notifications

import android.graphics.Bitmap

/**
 * Resolves the sender's avatar bitmap through the presenter.
 */
internal suspend fun LocalNotificationPresenter.senderAvatarBitmap(
    senderAvatarUrl: String?,
): Bitmap? = resolveAvatarBitmap(senderAvatarUrl)
