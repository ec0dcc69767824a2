/*
 * Encodes an AppBlobEndpointFfi as locatorKind then baseUrl, both in FfiConverterString's
 * encoding. read rebuilds the record from them positionally in that order, and allocationSize adds
 * the two string sizes.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAppBlobEndpointFfi : FfiConverterRustBuffer<AppBlobEndpointFfi> {
    override fun read(buf: ByteBuffer): AppBlobEndpointFfi {
        return AppBlobEndpointFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: AppBlobEndpointFfi): ULong = (
        FfiConverterString.allocationSize(value.locatorKind) +
        FfiConverterString.allocationSize(value.baseUrl)
    )

    override fun write(value: AppBlobEndpointFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.locatorKind, buf)
        FfiConverterString.write(value.baseUrl, buf)
    }
}
