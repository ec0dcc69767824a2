/*
 * Requests one timeline page for the controller's group as the given account. Search and every
 * before/after cursor are null, so no filter or anchor applies, and the page is capped at
 * ConversationTimelinePageLimit.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.TimelineMessageQueryFfi

internal suspend fun Marmot.fetchCurrentTimelinePage(
    account: String,
    controller: ConversationController,
) = timelineMessages(
    accountRef = account,
    query = TimelineMessageQueryFfi(
        groupIdHex = controller.group.groupIdHex,
        search = null,
        before = null,
        beforeMessageId = null,
        after = null,
        afterMessageId = null,
        limit = ConversationTimelinePageLimit,
    ),
)
