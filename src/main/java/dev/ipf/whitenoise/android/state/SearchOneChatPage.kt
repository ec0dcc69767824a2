package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.marmotkit.TimelinePageFfi

/**
 * Fetches one page of up to SEARCH_PER_CHAT_LIMIT messages matching needle; a null beforeMessageId
 * starts from the newest page.
 */
fun Marmot.searchOneChatPage(
    account: String,
    groupIdHex: String,
    needle: String,
    beforeMessageId: String?,
): TimelinePageFfi = timelineMessages(
    account,
    TimelineMessageQueryFfi(
        groupIdHex,
        needle,
        null,
        beforeMessageId,
        null,
        null,
        SEARCH_PER_CHAT_LIMIT,
    ),
)
