package dev.ipf.whitenoise.android.ui.chats.newchat

/** The two steps of the new-chat flow. */
internal enum class NewChatStep { NewMessage, NewGroup }
