/*
 * Closes a notifications subscription by calling the subscription's own close method.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.NotificationsSubscription

fun closeNotificationsSubscription(subscription: NotificationsSubscription) {
    subscription.close()
}
