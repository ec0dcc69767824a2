/*
 * Returns the subscription's next event, or null when next yields none.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.marmotkit.EventsSubscription
import dev.ipf.marmotkit.MarmotEventFfi

internal suspend fun nextEvent(subscription: EventsSubscription): MarmotEventFfi? =
    subscription.next()
