/*
 * Archives or restores each selected chat through the controller, counts the calls that return
 * true, and presents one pluralised message with that count.
 */
package dev.ipf.whitenoise.android.ui.chats

import android.content.Context

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatsController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun archiveOrRestoreChats(
    selected: List<ChatListItem>,
    archive: Boolean,
    appState: WhiteNoiseAppState,
    context: Context,
    controller: ChatsController,
) {
    var succeeded = 0
    selected.forEach { item ->
        if (controller.setArchived(item.group.groupIdHex, archive, false)) succeeded += 1
    }
    // An empty selection or all failures shows nothing; two of three succeeding shows the plural
    // text with 2.
    if (succeeded > 0) {
        val res =
            if (archive) R.plurals.toast_chat_list_chats_archived else R.plurals.toast_chat_list_chats_restored
        appState.present(context.resources.getQuantityString(res, succeeded, succeeded))
    }
}
