/*
 * Encodes a list of AccountKeyPackageFfi as a 4-byte Int count followed by each element from
 * FfiConverterTypeAccountKeyPackageFfi. Reading takes the count, then that many elements, from the
 * buffer's current position.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAccountKeyPackageFfi: FfiConverterRustBuffer<List<AccountKeyPackageFfi>> {
    override fun read(buf: ByteBuffer): List<AccountKeyPackageFfi> {
        val len = buf.getInt()
        return List<AccountKeyPackageFfi>(len) {
            FfiConverterTypeAccountKeyPackageFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AccountKeyPackageFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAccountKeyPackageFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AccountKeyPackageFfi>, buf: ByteBuffer) {
        // The Int written here is the count that read takes back with getInt.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAccountKeyPackageFfi.write(it, buf)
        }
    }
}
