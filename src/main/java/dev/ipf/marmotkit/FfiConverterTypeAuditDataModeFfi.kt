/*
 * Encodes AuditDataModeFfi as a fixed four-byte int equal to its ordinal plus one.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAuditDataModeFfi: FfiConverterRustBuffer<AuditDataModeFfi> {
    override fun read(buf: ByteBuffer) = try {
        // A wire value of 2 selects entries[1]. A value of 0, or one above the entry count,
        // indexes out of range.
        AuditDataModeFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AuditDataModeFfi) = 4UL

    override fun write(value: AuditDataModeFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
