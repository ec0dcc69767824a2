package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatsSubscription

import kotlinx.coroutines.CoroutineScope

/**
 * Reads the current snapshot from the chats subscription.
 */
internal class ChatsControllerBindSnapshot(
    private val chatStream: ChatsSubscription,
) {
    /**
     * The scope is unused here; the snapshot comes straight from the subscription, so it reflects
     * whatever state the stream holds at call time.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<AppGroupRecordFfi> = chatStream.snapshot()
}
