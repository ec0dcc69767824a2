/*
 * Reads and writes a list of RelayFailureFfi as a 4-byte element count followed by each element,
 * with the per-element encoding and sizing left to FfiConverterTypeRelayFailureFfi.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRelayFailureFfi: FfiConverterRustBuffer<List<RelayFailureFfi>> {
    override fun read(buf: ByteBuffer): List<RelayFailureFfi> {
        val len = buf.getInt()
        return List<RelayFailureFfi>(len) {
            FfiConverterTypeRelayFailureFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<RelayFailureFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRelayFailureFfi.allocationSize(it) }.sum()
        // The total is 4 plus the summed element sizes, so an empty list needs exactly 4 bytes.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RelayFailureFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeRelayFailureFfi.write(it, buf)
        }
    }
}
