package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context

import dev.ipf.whitenoise.android.ui.RecentEmojiPreferences

/** Recent and quick-reaction emoji preferences. */
internal fun loadEmojiPreferences(context: Context): Pair<List<String>, List<String>> =
    RecentEmojiPreferences.load(context) to RecentEmojiPreferences.loadQuickReactions(context)
