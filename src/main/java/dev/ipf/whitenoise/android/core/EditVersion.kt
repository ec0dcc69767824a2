package dev.ipf.whitenoise.android.core

/// One edit version.
data class EditVersion(
    /// Hexadecimal message ID.
    val messageIdHex: String,
    /// Replacement message text.
    val text: String,
    /// Recorded edit timestamp.
    val recordedAt: ULong,
)
