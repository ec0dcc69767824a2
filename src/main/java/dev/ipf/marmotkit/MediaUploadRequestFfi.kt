/*
 * Bundles the attachments with an optional caption and server, plus a flag for whether to send.
 */
package dev.ipf.marmotkit

public data class MediaUploadRequestFfi (
    var `attachments`: List<MediaUploadAttachmentRequestFfi>, 
    var `caption`: kotlin.String?, 
    var `send`: kotlin.Boolean, 
    var `blossomServer`: kotlin.String?
) {
    public companion object
}
