package dev.ipf.whitenoise.android.core

/// Combined current edit state for one target message.
data class EditState(
    /// Current text.
    val latestText: String,
    /// Number of edits.
    val count: Int,
    /// Edit versions.
    val versions: List<EditVersion>,
)
