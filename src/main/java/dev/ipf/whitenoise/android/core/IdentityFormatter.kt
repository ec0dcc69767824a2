package dev.ipf.whitenoise.android.core

/** Compact forms of long identifiers (hex ids, npubs) for logs and labels. */
object IdentityFormatter {
    private const val HEAD = 8
    private const val TAIL = 4

    /** Keeps the first 8 and last 4 characters around an ellipsis; short ids come back trimmed. */
    fun short(id: String): String {
        val trimmed = id.trim()
        // Ids of 13 characters or fewer stay whole. A 64-character hex id becomes 8 characters, an
        // ellipsis, then 4.
        if (trimmed.length <= HEAD + TAIL + 1) return trimmed
        return trimmed.take(HEAD) + "…" + trimmed.takeLast(TAIL)
    }
}
