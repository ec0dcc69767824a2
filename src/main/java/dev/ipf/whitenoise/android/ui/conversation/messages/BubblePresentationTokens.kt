package dev.ipf.whitenoise.android.ui.conversation.messages

/**
 * Theme colours a bubble presentation is resolved from, as packed unsigned ARGB in Long (see
 * [BubblePresentation]): error (invalidated), surface (received and deleted), mine (sent) and the
 * mention accent.
 */
data class BubblePresentationTokens(
    val errorBackgroundArgb: Long,
    val errorContentArgb: Long,
    val surfaceBackgroundArgb: Long,
    val surfaceContentArgb: Long,
    val mineBackgroundArgb: Long,
    val mineContentArgb: Long,
    val mentionAccentArgb: Long,
)
