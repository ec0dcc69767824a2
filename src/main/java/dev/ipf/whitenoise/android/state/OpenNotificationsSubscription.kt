/*
 * Opens a notifications subscription on a Marmot instance through its suspending
 * subscribeNotifications call.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationsSubscription

suspend fun Marmot.openNotificationsSubscription(): NotificationsSubscription = subscribeNotifications()
