/*
 * Runs one conversation's subscriptions through runUntilFirstLiveSubscriptionEndsWithAttemptJobs:
 * a setup block starts agent text watchers and sets the connected flag, and the timeline pipeline
 * and group-state loop are passed as further jobs.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupStateSubscription
import dev.ipf.marmotkit.TimelineMessagesSubscription
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runConversationSubscriptionGroup(
    snapshotStreamIds: List<String>,
    connected: Ref.BooleanRef,
    controller: ConversationController,
    account: String,
    timelineStream: Ref.ObjectRef<TimelineMessagesSubscription>,
    groupStream: GroupStateSubscription,
) {
    runUntilFirstLiveSubscriptionEndsWithAttemptJobs(
        {
            // Start watching each snapshot stream not already being watched.
            snapshotStreamIds.forEach { streamId ->
                if (controller.activeStreamIds.add(streamId)) {
                    // Launched without waiting, so setup continues at once; ids that add reports
                    // as already held get no second watcher.
                    launch { controller.watchAgentTextStream(account, streamId) }
                }
            }
            // Set once the new watchers are launched, not finished; it is a ref so the caller sees
            // it.
            connected.element = true
        },
        {
            // Reads the ref now, so a subscription swapped in earlier is the one used.
            controller.runTimelineSubscriptionPipeline(
                this,
                account,
                timelineStream.element,
            )
        },
    ) {
        // Runs the group-state loop on the stream the caller opened.
        controller.runGroupStateSubscriptionLoop(groupStream)
    }
}
