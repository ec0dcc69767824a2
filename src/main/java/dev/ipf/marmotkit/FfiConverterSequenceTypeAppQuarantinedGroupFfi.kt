/*
 * Reads and writes List<AppQuarantinedGroupFfi> as an Int element count followed by the elements,
 * each handled by FfiConverterTypeAppQuarantinedGroupFfi.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAppQuarantinedGroupFfi: FfiConverterRustBuffer<List<AppQuarantinedGroupFfi>> {
    override fun read(buf: ByteBuffer): List<AppQuarantinedGroupFfi> {
        val len = buf.getInt()
        return List<AppQuarantinedGroupFfi>(len) {
            FfiConverterTypeAppQuarantinedGroupFfi.read(buf)
        }
    }

    /**
     * This mirrors write: one 4-byte count plus each group's size, so three groups of 8 bytes give
     * 4 + 24 = 28.
     */
    override fun allocationSize(value: List<AppQuarantinedGroupFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAppQuarantinedGroupFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AppQuarantinedGroupFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAppQuarantinedGroupFfi.write(it, buf)
        }
    }
}
