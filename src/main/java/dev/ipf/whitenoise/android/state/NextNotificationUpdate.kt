package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.NotificationUpdateFfi
import dev.ipf.marmotkit.NotificationsSubscription

// Suspends until the subscription delivers its next notification update.
suspend fun NotificationsSubscription.nextNotificationUpdate(): NotificationUpdateFfi = next()
