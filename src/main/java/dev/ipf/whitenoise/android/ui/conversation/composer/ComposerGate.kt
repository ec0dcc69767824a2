package dev.ipf.whitenoise.android.ui.conversation.composer

/** Gate the conversation message composer for invited chats and group membership outcomes. */
enum class ComposerGate {
    COMPOSER,
    NOTICE,
    INVITE,
    PENDING,
}
