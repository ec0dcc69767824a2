/*
 * Encodes a list of AccountSummaryFfi as a 4-byte Int count followed by each element in order.
 * Element bytes come from FfiConverterTypeAccountSummaryFfi, and read consumes them in the same
 * order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAccountSummaryFfi: FfiConverterRustBuffer<List<AccountSummaryFfi>> {
    override fun read(buf: ByteBuffer): List<AccountSummaryFfi> {
        val len = buf.getInt()
        return List<AccountSummaryFfi>(len) {
            FfiConverterTypeAccountSummaryFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AccountSummaryFfi>): ULong {
        // With two elements of 10 bytes each, the total is 4 + 20 = 24 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAccountSummaryFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AccountSummaryFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAccountSummaryFfi.write(it, buf)
        }
    }
}
