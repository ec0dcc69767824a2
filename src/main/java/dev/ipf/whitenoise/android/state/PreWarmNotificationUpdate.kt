/*
 * Gets pre-warmed avatars for a notification update by delegating to the app state's
 * preWarmNotificationAvatars.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.NotificationUpdateFfi

suspend fun WhiteNoiseAppState.preWarmNotificationUpdate(
    update: NotificationUpdateFfi,
): PreWarmedNotificationAvatars = preWarmNotificationAvatars(update)
