/*
 * Opens a timeline messages subscription for one account and the controller's group, passing
 * ConversationTimelinePageLimit as the page limit.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.TimelineMessagesSubscription

internal suspend fun Marmot.openTimelineSubscription(
    account: String,
    controller: ConversationController,
): TimelineMessagesSubscription = subscribeTimelineMessages(
    account,
    controller.group.groupIdHex,
    ConversationTimelinePageLimit,
)
