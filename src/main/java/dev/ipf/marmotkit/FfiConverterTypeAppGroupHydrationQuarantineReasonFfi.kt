/*
 * Encodes the quarantine-reason enum as one 4-byte int, its ordinal plus one.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeAppGroupHydrationQuarantineReasonFfi : FfiConverterRustBuffer<AppGroupHydrationQuarantineReasonFfi> {
    override fun read(buf: ByteBuffer): AppGroupHydrationQuarantineReasonFfi =
        try {
            // A 1 maps to entries[0]; a 0 or a value past the last entry fails the index and is
            // rethrown as a RuntimeException.
            AppGroupHydrationQuarantineReasonFfi.entries[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: AppGroupHydrationQuarantineReasonFfi) = 4UL

    override fun write(value: AppGroupHydrationQuarantineReasonFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
