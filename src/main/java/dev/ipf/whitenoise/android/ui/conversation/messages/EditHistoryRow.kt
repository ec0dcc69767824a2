package dev.ipf.whitenoise.android.ui.conversation.messages

/**
 * One row of the edit-history sheet, with the instant [recordedAt] at which the version was recorded.
 */
internal data class EditHistoryRow(
    val versionNumber: Int,
    val text: String,
    val recordedAt: ULong,
    val isLatest: Boolean,
    val isOriginal: Boolean,
)
