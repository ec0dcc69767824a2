/*
 * Captures one backward timeline page read for a group so it can be run later against a Marmot
 * instance; invoke performs the query.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.marmotkit.TimelinePageFfi

/** One timeline scan page for the disappearing-message check: up to
 *  [DisappearingMessageSweep.TIMELINE_SCAN_PAGE_LIMIT] rows before the cursor
 *  `(before, beforeMessageId)`. */
internal class DisappearingPageQuery(
    private val accountRef: String,
    private val groupIdHex: String,
    private val before: ULong,
    private val beforeMessageId: String?,
) {
    /**
     * Only the before side of the cursor is set and search stays null, so rows are unfiltered and
     * come only from before the cursor.
     */
    suspend operator fun invoke(marmot: Marmot): TimelinePageFfi =
        marmot.timelineMessages(
            accountRef,
            TimelineMessageQueryFfi(
                groupIdHex = groupIdHex,
                search = null,
                before = before,
                beforeMessageId = beforeMessageId,
                after = null,
                afterMessageId = null,
                limit = DisappearingMessageSweep.TIMELINE_SCAN_PAGE_LIMIT,
            ),
        )
}
