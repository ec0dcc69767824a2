package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context

import dev.ipf.whitenoise.android.ui.RecentEmojiPreferences

/** `recordReactionEmoji(context, …)` seam. */
internal suspend fun recordReactionEmoji(context: Context, emoji: String) =
    RecentEmojiPreferences.recordPicked(context, emoji)
