/*
 * Serializes an encrypted-media component record to and from a byte buffer as six fields in a
 * fixed order: an unsigned int, a string, a boolean, a string, a string list and a list of blob
 * endpoints. read, allocationSize and write must walk the fields in the same order, because
 * nothing in the stream marks where one field ends.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeAppGroupEncryptedMediaComponentFfi : FfiConverterRustBuffer<AppGroupEncryptedMediaComponentFfi> {
    override fun read(buf: ByteBuffer): AppGroupEncryptedMediaComponentFfi {
        // Arguments are positional, so this read order must match the constructor's parameter
        // order as well as the order used by write.
        return AppGroupEncryptedMediaComponentFfi(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceTypeAppBlobEndpointFfi.read(buf),
        )
    }

    override fun allocationSize(value: AppGroupEncryptedMediaComponentFfi) = (
            FfiConverterUInt.allocationSize(value.componentId) +
                    FfiConverterString.allocationSize(value.component) +
                    FfiConverterBoolean.allocationSize(value.required) +
                    FfiConverterString.allocationSize(value.mediaFormat) +
                    FfiConverterSequenceString.allocationSize(value.allowedLocatorKinds) +
                    FfiConverterSequenceTypeAppBlobEndpointFfi.allocationSize(value.defaultBlobEndpoints)
            )

    override fun write(value: AppGroupEncryptedMediaComponentFfi, buf: ByteBuffer) {
        FfiConverterUInt.write(value.componentId, buf)
        FfiConverterString.write(value.component, buf)
        FfiConverterBoolean.write(value.required, buf)
        FfiConverterString.write(value.mediaFormat, buf)
        FfiConverterSequenceString.write(value.allowedLocatorKinds, buf)
        FfiConverterSequenceTypeAppBlobEndpointFfi.write(value.defaultBlobEndpoints, buf)
    }
}
