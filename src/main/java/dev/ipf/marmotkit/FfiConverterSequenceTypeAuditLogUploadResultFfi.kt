/*
 * Serializes a list of AuditLogUploadResultFfi values as a 4-byte Int element count followed by
 * each element in list order, each encoded by the single-element converter. Because write and read
 * walk the list in the same order, a written list reads back in its original order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

internal object FfiConverterSequenceTypeAuditLogUploadResultFfi: FfiConverterRustBuffer<List<AuditLogUploadResultFfi>> {
    override fun read(buf: ByteBuffer): List<AuditLogUploadResultFfi> {
        val len = buf.getInt()
        return List<AuditLogUploadResultFfi>(len) {
            FfiConverterTypeAuditLogUploadResultFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AuditLogUploadResultFfi>): ULong = 4UL + value.map { FfiConverterTypeAuditLogUploadResultFfi.allocationSize(it) }.sum()

    override fun write(value: List<AuditLogUploadResultFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAuditLogUploadResultFfi.write(it, buf)
        }
    }
}
