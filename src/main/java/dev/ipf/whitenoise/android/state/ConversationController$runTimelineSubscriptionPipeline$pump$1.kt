/*
 * Moves timeline updates from the subscription into a channel, fetching each on the IO dispatcher,
 * until the scope is cancelled or the subscription yields null.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.TimelineMessagesSubscription
import dev.ipf.marmotkit.TimelineSubscriptionUpdateFfi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

suspend fun CoroutineScope.pumpTimelineUpdates(
    timelineUpdates: Channel<TimelineSubscriptionUpdateFfi>,
    timelineStream: TimelineMessagesSubscription,
) {
    try {
        while (isActive) {
            val update = withContext(Dispatchers.IO) { timelineStream.nextUpdateOnIo() } ?: break
            timelineUpdates.send(update)
        }
    } finally {
        // Closing here runs on every exit, including failure or cancellation, so receivers stop
        // instead of waiting forever.
        timelineUpdates.close()
    }
}
