package dev.ipf.whitenoise.android.ui

import android.content.Context

/**
 * The emoji the user reacted with lately (most recent first) and the quick-reaction row of the
 * message menu, kept in the app's shared preferences.
 */
object RecentEmojiPreferences {
    private const val PREFS = "recent_emoji"
    private const val KEY_RECENT = "recent"
    private const val KEY_QUICK = "quick_reactions"
    private const val SEPARATOR = "\u001F"

    /** At most this many recents are kept. */
    const val MAX_RECENT = 24

    /** The quick-reaction row until the user customizes it. */
    val DEFAULT_QUICK_REACTIONS = listOf("❤️", "👍", "😂", "😮", "😢", "🙏")

    /** The row holds this many emoji. */
    const val QUICK_REACTION_COUNT = 6

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun read(context: Context, key: String): List<String>? =
        prefs(context).getString(key, null)?.split(SEPARATOR)?.filter { it.isNotEmpty() }

    /** Recently picked emoji, most recent first. */
    fun load(context: Context): List<String> = read(context, KEY_RECENT).orEmpty()

    /** The quick-reaction row: the saved one, else the default. */
    fun loadQuickReactions(context: Context): List<String> =
        read(context, KEY_QUICK)?.takeIf { it.isNotEmpty() } ?: DEFAULT_QUICK_REACTIONS

    /** Moves [emoji] to the front of the recents (once), dropping the oldest beyond [MAX_RECENT]. */
    fun recordPicked(context: Context, emoji: String): List<String> {
        val updated = (listOf(emoji) + load(context).filter { it != emoji }).take(MAX_RECENT)
        prefs(context).edit().putString(KEY_RECENT, updated.joinToString(SEPARATOR)).apply()
        return updated
    }

    /** Saves a custom quick-reaction row (duplicates dropped, at most [QUICK_REACTION_COUNT]). */
    fun saveQuickReactions(context: Context, emojis: List<String>): List<String> {
        val row = emojis.filter { it.isNotBlank() }.distinct().take(QUICK_REACTION_COUNT)
        prefs(context).edit().putString(KEY_QUICK, row.joinToString(SEPARATOR)).apply()
        return loadQuickReactions(context)
    }

    /** Goes back to the default quick-reaction row. */
    fun resetQuickReactions(context: Context): List<String> {
        prefs(context).edit().remove(KEY_QUICK).apply()
        return DEFAULT_QUICK_REACTIONS
    }
}
