/*
 * Closes a timeline messages subscription and returns a Result holding any failure instead of
 * throwing it.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.TimelineMessagesSubscription

internal class CloseTimelineSubscription(
    private val subscription: TimelineMessagesSubscription,
) {
    suspend operator fun invoke() = runCatching { subscription.close() }

}
