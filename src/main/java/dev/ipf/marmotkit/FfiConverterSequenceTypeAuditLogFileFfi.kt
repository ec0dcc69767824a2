/*
 * Encodes List<AuditLogFileFfi> as an Int count followed by each file entry through
 * FfiConverterTypeAuditLogFileFfi, and read undoes write step for step.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAuditLogFileFfi: FfiConverterRustBuffer<List<AuditLogFileFfi>> {
    override fun read(buf: ByteBuffer): List<AuditLogFileFfi> {
        val len = buf.getInt()
        // List builds the result by calling read once per index, taking the entries in buffer
        // order.
        return List<AuditLogFileFfi>(len) {
            FfiConverterTypeAuditLogFileFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AuditLogFileFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAuditLogFileFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AuditLogFileFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAuditLogFileFfi.write(it, buf)
        }
    }
}
