/*
 * Receives the next timeline update, or null once the channel is closed and emptied.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.TimelineSubscriptionUpdateFfi
import kotlinx.coroutines.channels.Channel

suspend fun Channel<TimelineSubscriptionUpdateFfi>.receiveTimelineUpdateOrNull(): TimelineSubscriptionUpdateFfi? =
    receiveCatching().getOrNull()
