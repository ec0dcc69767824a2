/*
 * Pairs the per-attachment upload results with an optional, nullable send summary.
 */
package dev.ipf.marmotkit

public data class MediaUploadResultFfi (
    var `attachments`: List<MediaUploadAttachmentResultFfi>, 
    var `sent`: SendSummaryFfi?
) {
    public companion object
}
