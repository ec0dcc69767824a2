/*
 * Reads group records from a chats subscription on the IO dispatcher until it returns null or the
 * coroutine stops being active. Each record sets the shared flag, requests its profiles, and is
 * then folded into the controller.
 */
package dev.ipf.whitenoise.android.state

import android.util.Log
import dev.ipf.marmotkit.ChatsSubscription
import dev.ipf.whitenoise.android.BuildConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.collectChatUpdates(
    receivedLiveUpdate: Ref.BooleanRef,
    controller: ChatsController,
    chatStream: ChatsSubscription,
    accountRef: String,
) {
    while (isActive) {
        // A null update means the stream has ended.
        val update = withContext(Dispatchers.IO) { nextGroupUpdate(chatStream) } ?: break
        // This is the same flag the chat-list collector sets, so either stream can mark live data
        // as received.
        receivedLiveUpdate.element = true
        controller.requestGroupProfiles(update)
        if (BuildConfig.DEBUG) {
            Log.i("DMChats", "chat update account=${accountRef.take(8)} ${debugSummary(update)}")
        }
        controller.foldGroup(update)
    }
}
