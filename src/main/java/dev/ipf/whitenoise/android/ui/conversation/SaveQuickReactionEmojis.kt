package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context

import dev.ipf.whitenoise.android.ui.RecentEmojiPreferences

/** `saveQuickReactionEmojis(context, choices, …)` seam. */
internal suspend fun saveQuickReactionEmojis(context: Context, choices: List<String>) =
    RecentEmojiPreferences.saveQuickReactions(context, choices)
