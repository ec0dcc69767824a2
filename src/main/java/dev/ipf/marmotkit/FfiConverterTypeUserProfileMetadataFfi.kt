/*
 * Serializes UserProfileMetadataFfi as six optional strings in a fixed order, each handled by
 * FfiConverterOptionalString. read, allocationSize and write must list the fields in the same
 * sequence.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeUserProfileMetadataFfi: FfiConverterRustBuffer<UserProfileMetadataFfi> {
    override fun read(buf: ByteBuffer): UserProfileMetadataFfi {
        // All six slots use one converter, so if this positional order differed from write's
        // order, decoding would succeed but put values under the wrong fields.
        return UserProfileMetadataFfi(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: UserProfileMetadataFfi) = (
            FfiConverterOptionalString.allocationSize(value.name) +
            FfiConverterOptionalString.allocationSize(value.displayName) +
            FfiConverterOptionalString.allocationSize(value.about) +
            FfiConverterOptionalString.allocationSize(value.picture) +
            FfiConverterOptionalString.allocationSize(value.nip05) +
            FfiConverterOptionalString.allocationSize(value.lud16)
    )

    /**
     * The order here is name, displayName, about, picture, nip05, lud16, and read relies on
     * exactly this sequence.
     */
    override fun write(value: UserProfileMetadataFfi, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.name, buf)
        FfiConverterOptionalString.write(value.displayName, buf)
        FfiConverterOptionalString.write(value.about, buf)
        FfiConverterOptionalString.write(value.picture, buf)
        FfiConverterOptionalString.write(value.nip05, buf)
        FfiConverterOptionalString.write(value.lud16, buf)
    }
}
