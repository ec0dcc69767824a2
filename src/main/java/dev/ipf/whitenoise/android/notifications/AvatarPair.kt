/*
 * Loads the conversation and sender avatars in parallel within one coroutine scope and returns
 * both as a pair of nullable bitmaps.
 */
package dev.ipf.whitenoise.android.notifications

import android.graphics.Bitmap

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetches the chat and sender avatars concurrently.
 */
internal suspend fun LocalNotificationPresenter.loadAvatarPair(
    conversationAvatarUrl: String?,
    senderAvatarUrl: String?,
): Pair<Bitmap?, Bitmap?> = coroutineScope {
    val conversationAvatar = async { conversationAvatarBitmap(conversationAvatarUrl) }
    val senderAvatar = async { senderAvatarBitmap(senderAvatarUrl) }
    // If either load throws, coroutineScope cancels the other load and rethrows the error.
    conversationAvatar.await() to senderAvatar.await()
}
