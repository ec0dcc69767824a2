package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.TimelineMessagesSubscription
import dev.ipf.marmotkit.TimelineSubscriptionUpdateFfi

/** Next timeline update from the subscription; null ends the stream. */
suspend fun TimelineMessagesSubscription.nextUpdateOnIo(): TimelineSubscriptionUpdateFfi? =
    nextUpdate()
