/*
 * Posts a notification update with its pre-warmed avatars, the type preWarmNotificationUpdate
 * returns, by delegating to postNotificationUpdate.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.NotificationUpdateFfi

suspend fun WhiteNoiseAppState.postNotificationUpdateWithAvatars(
    update: NotificationUpdateFfi,
    avatars: PreWarmedNotificationAvatars,
) = postNotificationUpdate(update, avatars)
