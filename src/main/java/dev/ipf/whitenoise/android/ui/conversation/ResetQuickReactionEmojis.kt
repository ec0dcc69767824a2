package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context

import dev.ipf.whitenoise.android.ui.RecentEmojiPreferences

/** `resetQuickReactionEmojis(context, …)` seam. */
internal suspend fun resetQuickReactionEmojis(context: Context) =
    RecentEmojiPreferences.resetQuickReactions(context)
