/*
 * Wraps the subscription's destroy call in a suspend function.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.marmotkit.EventsSubscription

internal suspend fun destroySubscription(subscription: EventsSubscription) {
    subscription.destroy()
}
