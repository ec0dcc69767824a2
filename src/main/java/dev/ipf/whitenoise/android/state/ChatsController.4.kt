package dev.ipf.whitenoise.android.state

import android.util.Log
import dev.ipf.marmotkit.TimelineMessageRecordFfi
import dev.ipf.whitenoise.android.BuildConfig
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.ChatListMessageSearch
import dev.ipf.whitenoise.android.core.MessageBodyMatch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class ChatsController(private val appState: WhiteNoiseAppState) {

    private var accountRef: String? = null

    /**
     * Body-text filter backing the chat-list search. Returns, per `groupIdHex`, the first eligible
     * matching message found while walking each chat's paginated history.
     */
    suspend fun searchMessageBodies(chats: List<ChatListItem>, rawQuery: String): Map<String, MessageBodyMatch> {
        val account = accountRef ?: return emptyMap()
        val needle = rawQuery.trim()
        if (needle.isEmpty()) return emptyMap()
        // The lowercased needle drives matching; the trimmed original builds the snippet.
        val ciNeedle = needle.lowercase()

        return withContext(Dispatchers.IO) {
            // Chats are searched concurrently; failed or unmatched chats drop out, and duplicate
            // ids keep the last match.
            chats.map { chat ->
                async { searchOneChat(account, chat.id, needle, ciNeedle) }
            }.awaitAll().filterNotNull().associateBy { it.groupIdHex }
        }
    }

    /** Walks paginated timeline pages newest-first until the first eligible body match (null on none/error). */
    internal suspend fun searchOneChat(
        account: String,
        groupIdHex: String,
        needle: String,
        ciNeedle: String,
    ): MessageBodyMatch? {
        var beforeMessageIdHex: String? = null
        var pagesProbed = 0

        // At most 20 pages are probed per chat; a chat with no match in that range counts as no
        // match.
        while (pagesProbed < 20) {
            // runCatching also catches cancellation, so it is rethrown below; only other failures
            // end this chat's search with null.
            val page = runCatching {
                appState.marmotIo { searchOneChatPage(account, groupIdHex, needle, beforeMessageIdHex) }
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                // Release builds log only the exception type, leaving out group ids and messages.
                if (BuildConfig.DEBUG) Log.e("DMChats", "message-body search failed group=${groupIdHex.take(8)}: ${e.message ?: e.javaClass.simpleName}", e) else Log.e("DMChats", "operation failed: ${e.javaClass.simpleName}")
                return null
            }
            pagesProbed += 1

            val card = ChatListMessageSearch.firstEligibleBodyMatch(
                page.messages.map(TimelineMessageRecordFfi::toSearchableRecord),
                ciNeedle,
            )
            if (card != null) {
                // If no snippet can be built, the whole chat reports no match instead of searching
                // older pages.
                val snippet = ChatListMessageSearch.buildSnippet(card.plaintext, needle) ?: return null
                return MessageBodyMatch(
                    groupIdHex,
                    card.messageIdHex,
                    snippet,
                    card.timelineAt,
                )
            }

            // The empty check also keeps minWith below from throwing on an empty page.
            if (!page.hasMoreBefore || page.messages.isEmpty()) return null

            // Next page starts before this page's oldest message (timeline time, then id as tie-break).
            val oldest = page.messages.minWith(
                compareBy({ it.timelineAt }, { it.messageIdHex }),
            )
            beforeMessageIdHex = oldest.messageIdHex
        }

        return null
    }

    /** Archives or restores a chat; confirms with a toast when [notify] is set. */
    suspend fun setArchived(groupIdHex: String, archived: Boolean, notify: Boolean = true): Boolean {
        val account = accountRef ?: return false
        return try {
            appState.withGroupCommitLock(account, groupIdHex) {
                val record = appState.marmotIo { updateArchivedRecord(account, groupIdHex, archived) }
                appState.applyLocalGroupUpdate(record)
            }
            if (notify) appState.present(if (archived) R.string.toast_chat_archived else R.string.toast_chat_restored)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            appState.present(R.string.toast_couldnt_update_chat, AppText.Plain(e.message ?: e.javaClass.simpleName), true)
            false
        }
    }

}
