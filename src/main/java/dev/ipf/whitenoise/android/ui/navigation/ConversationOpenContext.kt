package dev.ipf.whitenoise.android.ui.navigation

/**
 * How the open conversation was reached. [focusMessageId] is a message to scroll to (a search
 * hit); [notificationOpenRequestId] grows with every notification tap, so a repeated tap on the
 * same conversation is still seen as a new open. The defaults mean a plain open.
 */
data class ConversationOpenContext(
    val focusMessageId: String? = null,
    val notificationOpenRequestId: Int = 0,
)
