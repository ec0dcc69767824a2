/*
 * Queries a notification's group timeline with no search and no cursor, capped at 30, and keeps
 * only the message list.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationUpdateFfi
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.marmotkit.TimelineMessageRecordFfi

/**
 * With every cursor left null, the page starts where timelineMessages places an unbounded query,
 * and the page's other fields are dropped.
 */
internal suspend fun Marmot.notificationTimelineMessages(update: NotificationUpdateFfi): List<TimelineMessageRecordFfi> =
    timelineMessages(
        accountRef = update.accountRef,
        query = TimelineMessageQueryFfi(
            groupIdHex = update.groupIdHex,
            search = null,
            before = null,
            beforeMessageId = null,
            after = null,
            afterMessageId = null,
            limit = 30u,
        ),
    ).messages
