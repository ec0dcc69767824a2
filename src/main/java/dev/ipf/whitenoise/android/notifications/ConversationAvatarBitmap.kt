/*
 * Resolves a conversation avatar URL to a bitmap through the presenter.
 */
package dev.ipf.whitenoise.android.notifications

import android.graphics.Bitmap

internal suspend fun LocalNotificationPresenter.conversationAvatarBitmap(
    conversationAvatarUrl: String?,
): Bitmap? = resolveAvatarBitmap(conversationAvatarUrl)
