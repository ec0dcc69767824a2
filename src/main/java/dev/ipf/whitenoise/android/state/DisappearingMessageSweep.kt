package dev.ipf.whitenoise.android.state

/** Messages per page of the conversation timeline (subscription window and older pages). */
internal val ConversationTimelinePageLimit: UInt = 50u

/** Messages per page when searching one chat's bodies. */
internal val SEARCH_PER_CHAT_LIMIT: UInt = 50u

/** Settings of the foreground disappearing-message sweep of an open conversation. */
internal object DisappearingMessageSweep {
    /** Rows per timeline scan page when looking for expired messages. */
    val TIMELINE_SCAN_PAGE_LIMIT: UInt = 100u

    /** Wait between sweeps while the conversation is open. */
    const val SWEEP_INTERVAL_MS: Long = 30_000L
}
