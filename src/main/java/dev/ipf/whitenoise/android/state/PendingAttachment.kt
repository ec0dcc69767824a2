package dev.ipf.whitenoise.android.state

/**
 * One picked attachment waiting to be uploaded: its plaintext bytes and what the upload sends
 * with them (MIME type, file name, "WxH" dimensions, base64 thumbhash).
 */
data class PendingAttachment(
    val plaintextBytes: ByteArray,
    val mediaType: String,
    val fileName: String,
    val dim: String? = null,
    val thumbhash: String? = null,
)

/** The attachments and caption of one media send, kept until it succeeds so it can be retried. */
data class RetainedMediaUpload(
    val attachments: List<PendingAttachment>,
    val caption: String?,
)
