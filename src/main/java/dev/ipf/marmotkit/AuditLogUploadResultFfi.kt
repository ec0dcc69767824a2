/*
 * Records one upload's path, its unsigned 16-bit status and the unsigned 64-bit count of bytes
 * sent.
 */
package dev.ipf.marmotkit

data class AuditLogUploadResultFfi (
    var `path`: kotlin.String, 
    var `status`: kotlin.UShort, 
    var `bytesSent`: kotlin.ULong, 
) {
    companion object
}
