/*
 * Converts a list of MissingRelayListKindFfi to and from a buffer: allocationSize sizes it, write
 * emits a 4-byte count and then each element through FfiConverterTypeMissingRelayListKindFfi, and
 * read rebuilds the list in the same order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMissingRelayListKindFfi: FfiConverterRustBuffer<List<MissingRelayListKindFfi>> {
    override fun read(buf: ByteBuffer): List<MissingRelayListKindFfi> {
        val len = buf.getInt()
        // The count read here becomes the list size, so a negative count makes the List
        // constructor throw IllegalArgumentException.
        return List<MissingRelayListKindFfi>(len) {
            FfiConverterTypeMissingRelayListKindFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<MissingRelayListKindFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMissingRelayListKindFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MissingRelayListKindFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMissingRelayListKindFfi.write(it, buf)
        }
    }
}
