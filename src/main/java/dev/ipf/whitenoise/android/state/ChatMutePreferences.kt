package dev.ipf.whitenoise.android.state

import android.content.SharedPreferences

/** How notifications are posted for one chat. */
enum class ChatNotifyMode {
    All,
    Muted,
}

/** Per-chat notification modes, stored per account and group. */
class ChatMutePreferences(
    private val prefs: SharedPreferences,
) {
    /** The stored mode for the chat; chats never changed notify for everything. */
    fun mode(account: String, groupId: String): ChatNotifyMode =
        prefs.getString("$account/$groupId", null)
            ?.let { stored -> ChatNotifyMode.entries.firstOrNull { it.name == stored } }
            ?: ChatNotifyMode.All
}
