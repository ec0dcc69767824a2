/*
 * Fetches one timeline page of a group's messages that come after a given boundary, with no search
 * filter and no upper bound.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.marmotkit.TimelinePageFfi
import dev.ipf.whitenoise.android.notifications.NotificationReplyRecoveryBoundary

/**
 * The boundary supplies both the time and message id of the after cursor; limit goes through
 * toUInt, so callers should pass a non-negative value.
 */
internal suspend fun Marmot.notificationReplyPage(
    account: String,
    group: String,
    after: NotificationReplyRecoveryBoundary,
    limit: Int,
): TimelinePageFfi =
    timelineMessages(
        accountRef = account,
        query = TimelineMessageQueryFfi(
            groupIdHex = group,
            search = null,
            before = null,
            beforeMessageId = null,
            after = after.timelineAt,
            afterMessageId = after.messageIdHex,
            limit = limit.toUInt(),
        ),
    )
