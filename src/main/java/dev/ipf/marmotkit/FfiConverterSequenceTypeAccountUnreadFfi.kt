/*
 * Encodes a list of AccountUnreadFfi as a 4-byte Int count followed by each element from
 * FfiConverterTypeAccountUnreadFfi. The three methods must agree on this layout.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAccountUnreadFfi: FfiConverterRustBuffer<List<AccountUnreadFfi>> {
    override fun read(buf: ByteBuffer): List<AccountUnreadFfi> {
        val len = buf.getInt()
        // Each element read advances the buffer to the next one, and a negative count makes the
        // List constructor throw.
        return List<AccountUnreadFfi>(len) {
            FfiConverterTypeAccountUnreadFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AccountUnreadFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAccountUnreadFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AccountUnreadFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAccountUnreadFfi.write(it, buf)
        }
    }
}
