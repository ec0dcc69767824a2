/*
 * Reads a chat-list subscription one update at a time on the IO dispatcher until the stream
 * returns null or the coroutine stops being active, applying each update to the controller. Row
 * updates first ask the controller for the row's profiles and then fold the row in with its
 * trigger, while remove updates drop the row by group id. Debug builds log the account and group
 * id cut to eight characters.
 */
package dev.ipf.whitenoise.android.state

import android.util.Log
import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatListSubscriptionUpdateFfi
import dev.ipf.whitenoise.android.BuildConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.collectChatListUpdates(
    receivedLiveUpdate: Ref.BooleanRef,
    controller: ChatsController,
    chatListStream: ChatListSubscription,
    accountRef: String,
) {
    while (isActive) {
        // A null update means the stream has ended.
        val update = withContext(Dispatchers.IO) { nextChatListUpdate(chatListStream) } ?: break
        // The shared flag is set before the update is handled, so it stays true even if folding or
        // removing later throws.
        receivedLiveUpdate.element = true
        when (update) {
            is ChatListSubscriptionUpdateFfi.Row -> {
                val row = update.row
                controller.requestChatRowProfiles(row)
                if (BuildConfig.DEBUG) {
                    Log.i(
                        "DMChats",
                        "chat list update account=${accountRef.take(8)} trigger=${update.trigger} ${debugSummary(row)}",
                    )
                }
                controller.foldChatRow(row, update.trigger)
            }
            is ChatListSubscriptionUpdateFfi.RemoveRow -> {
                if (BuildConfig.DEBUG) {
                    Log.i(
                        "DMChats",
                        "chat list remove account=${accountRef.take(8)} trigger=${update.trigger} id=${update.groupIdHex.take(8)}",
                    )
                }
                // Removal is keyed only by the hex group id, with no row data.
                controller.removeChatRow(update.groupIdHex)
            }
        }
    }
}
