package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.PendingAttachment

/** Result of reading a picked batch of documents. */
data class DocumentReadOutcome(
    val attachments: List<PendingAttachment>,
    val rejected: Boolean,
    val albumOverflowed: Boolean,
    val totalBytes: Long
)
