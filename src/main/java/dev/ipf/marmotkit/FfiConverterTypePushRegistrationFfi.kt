/*
 * Serializes a PushRegistrationFfi record of nine fields in a fixed order: two strings, the
 * platform enum, two more strings, an optional string, two longs and an optional long. read passes
 * the decoded values positionally to the constructor. Their order must therefore match both write
 * and the constructor's parameter order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypePushRegistrationFfi: FfiConverterRustBuffer<PushRegistrationFfi> {
    override fun read(buf: ByteBuffer): PushRegistrationFfi {
        return PushRegistrationFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypePushPlatformFfi.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    /**
     * The buffer size is the sum of each field's own size, and the platform always adds 4 bytes
     * because its enum converter has a fixed size.
     */
    override fun allocationSize(value: PushRegistrationFfi) = (
            FfiConverterString.allocationSize(value.accountRef) +
            FfiConverterString.allocationSize(value.accountIdHex) +
            FfiConverterTypePushPlatformFfi.allocationSize(value.platform) +
            FfiConverterString.allocationSize(value.tokenFingerprint) +
            FfiConverterString.allocationSize(value.serverPubkeyHex) +
            FfiConverterOptionalString.allocationSize(value.relayHint) +
            FfiConverterLong.allocationSize(value.createdAtMs) +
            FfiConverterLong.allocationSize(value.updatedAtMs) +
            FfiConverterOptionalLong.allocationSize(value.lastSharedAtMs)
    )

    override fun write(value: PushRegistrationFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.accountRef, buf)
        FfiConverterString.write(value.accountIdHex, buf)
        // The platform is written as its ordinal plus one, matching the offset that read
        // subtracts.
        FfiConverterTypePushPlatformFfi.write(value.platform, buf)
        FfiConverterString.write(value.tokenFingerprint, buf)
        FfiConverterString.write(value.serverPubkeyHex, buf)
        FfiConverterOptionalString.write(value.relayHint, buf)
        FfiConverterLong.write(value.createdAtMs, buf)
        FfiConverterLong.write(value.updatedAtMs, buf)
        FfiConverterOptionalLong.write(value.lastSharedAtMs, buf)
    }
}
