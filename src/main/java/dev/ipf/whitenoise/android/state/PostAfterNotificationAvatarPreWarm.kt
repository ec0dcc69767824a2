package dev.ipf.whitenoise.android.state

import java.util.concurrent.CancellationException

/**
 * Resolves the notification's avatars, then posts it with them. A failed pre-warm only costs the
 * pictures: the notification is still posted, without them.
 */
internal suspend fun postAfterNotificationAvatarPreWarm(
    preWarm: suspend () -> PreWarmedNotificationAvatars,
    post: suspend (PreWarmedNotificationAvatars) -> Unit,
) {
    val avatars = try {
        preWarm()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Throwable) {
        PreWarmedNotificationAvatars.None
    }
    post(avatars)
}
