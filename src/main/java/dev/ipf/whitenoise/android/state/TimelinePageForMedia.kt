/*
 * Queries a group's timeline, leaving every optional query field null except the final argument,
 * which is 1u.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.marmotkit.TimelinePageFfi

/**
 * Marmot's timelineMessages page is returned as is, with no filtering here.
 */
internal suspend fun Marmot.timelinePageForMedia(
    account: String,
    groupIdHex: String,
): TimelinePageFfi =
    timelineMessages(
        account,
        TimelineMessageQueryFfi(
            groupIdHex,
            null,
            null,
            null,
            null,
            null,
            1u,
        ),
    )
