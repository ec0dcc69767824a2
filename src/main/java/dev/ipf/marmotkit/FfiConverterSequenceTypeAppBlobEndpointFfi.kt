/*
 * Encodes and decodes a list of AppBlobEndpointFfi as a 4-byte element count followed by each
 * element's own encoding, handing per-item work to FfiConverterTypeAppBlobEndpointFfi.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAppBlobEndpointFfi: FfiConverterRustBuffer<List<AppBlobEndpointFfi>> {
    override fun read(buf: ByteBuffer): List<AppBlobEndpointFfi> {
        val len = buf.getInt()
        // Elements are decoded in order from the position left after the count; a negative count
        // makes List throw.
        return List<AppBlobEndpointFfi>(len) {
            FfiConverterTypeAppBlobEndpointFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AppBlobEndpointFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAppBlobEndpointFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AppBlobEndpointFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAppBlobEndpointFfi.write(it, buf)
        }
    }
}
