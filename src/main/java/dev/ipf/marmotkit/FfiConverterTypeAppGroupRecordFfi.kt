/*
 * Serializes a full group record of eighteen fields: identifiers, name and description, admin and
 * relay lists, optional avatar and image data, a nested encrypted-media component, the
 * disappearing-message seconds, two flags, the self-membership value and two optional welcome
 * identifiers. Nested types go through their own converters, and their bytes sit inline at their
 * position in this record. read, allocationSize and write must list the fields in the same
 * sequence, so adding or moving a field means changing all three together.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeAppGroupRecordFfi : FfiConverterRustBuffer<AppGroupRecordFfi> {
    override fun read(buf: ByteBuffer): AppGroupRecordFfi {
        // Arguments are positional, and several neighbouring fields share a type (four strings,
        // two string lists, four optional strings in a row). A swapped read would therefore still
        // compile but would put values into the wrong fields.
        return AppGroupRecordFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeAppGroupEncryptedMediaComponentFfi.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeSelfMembershipFfi.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The sum must cover every field that write emits, or write would run short of room in a
     * buffer sized from this value.
     */
    override fun allocationSize(value: AppGroupRecordFfi) = (
            FfiConverterString.allocationSize(value.groupIdHex) +
                    FfiConverterString.allocationSize(value.endpoint) +
                    FfiConverterString.allocationSize(value.name) +
                    FfiConverterString.allocationSize(value.description) +
                    FfiConverterSequenceString.allocationSize(value.admins) +
                    FfiConverterSequenceString.allocationSize(value.relays) +
                    FfiConverterString.allocationSize(value.nostrGroupIdHex) +
                    FfiConverterOptionalString.allocationSize(value.avatarUrl) +
                    FfiConverterOptionalString.allocationSize(value.avatarDim) +
                    FfiConverterOptionalString.allocationSize(value.avatarThumbhash) +
                    FfiConverterOptionalString.allocationSize(value.imageHashHex) +
                    FfiConverterTypeAppGroupEncryptedMediaComponentFfi.allocationSize(value.encryptedMedia) +
                    FfiConverterULong.allocationSize(value.disappearingMessageSecs) +
                    FfiConverterBoolean.allocationSize(value.archived) +
                    FfiConverterBoolean.allocationSize(value.pendingConfirmation) +
                    FfiConverterTypeSelfMembershipFfi.allocationSize(value.selfMembership) +
                    FfiConverterOptionalString.allocationSize(value.welcomerAccountIdHex) +
                    FfiConverterOptionalString.allocationSize(value.viaWelcomeMessageIdHex)
            )

    override fun write(value: AppGroupRecordFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.groupIdHex, buf)
        FfiConverterString.write(value.endpoint, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.description, buf)
        FfiConverterSequenceString.write(value.admins, buf)
        FfiConverterSequenceString.write(value.relays, buf)
        FfiConverterString.write(value.nostrGroupIdHex, buf)
        FfiConverterOptionalString.write(value.avatarUrl, buf)
        FfiConverterOptionalString.write(value.avatarDim, buf)
        FfiConverterOptionalString.write(value.avatarThumbhash, buf)
        FfiConverterOptionalString.write(value.imageHashHex, buf)
        FfiConverterTypeAppGroupEncryptedMediaComponentFfi.write(value.encryptedMedia, buf)
        // disappearingMessageSecs is written as an unsigned long, so read must use the ULong
        // converter at this same position.
        FfiConverterULong.write(value.disappearingMessageSecs, buf)
        FfiConverterBoolean.write(value.archived, buf)
        FfiConverterBoolean.write(value.pendingConfirmation, buf)
        FfiConverterTypeSelfMembershipFfi.write(value.selfMembership, buf)
        FfiConverterOptionalString.write(value.welcomerAccountIdHex, buf)
        FfiConverterOptionalString.write(value.viaWelcomeMessageIdHex, buf)
    }
}
