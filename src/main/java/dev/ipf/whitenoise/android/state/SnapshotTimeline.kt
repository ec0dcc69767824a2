package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.TimelineMessagesSubscription
import dev.ipf.marmotkit.TimelinePageFfi
import kotlin.jvm.internal.Ref

/**
 * Reads through the ref, so a subscription swapped into it since is used. Null when the
 * subscription has no page yet.
 */
internal suspend fun snapshotTimeline(
    timelineStream: Ref.ObjectRef<TimelineMessagesSubscription>,
): TimelinePageFfi? = timelineStream.element.snapshot()
