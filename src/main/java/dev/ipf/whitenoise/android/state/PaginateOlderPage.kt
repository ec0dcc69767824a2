/*
 * Requests one more page backwards on an existing timeline subscription, sized by the shared
 * ConversationTimelinePageLimit constant.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.TimelineMessagesSubscription
import dev.ipf.marmotkit.TimelinePageFfi

internal suspend fun paginateOlderPage(subscription: TimelineMessagesSubscription): TimelinePageFfi =
    subscription.paginateBackwards(ConversationTimelinePageLimit)
