/*
 * Converts a group member's details record, which mixes required strings, optional strings and
 * three booleans. read, allocationSize and write keep these fields in one matching order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupMemberDetailsFfi: FfiConverterRustBuffer<GroupMemberDetailsFfi> {
    override fun read(buf: ByteBuffer): GroupMemberDetailsFfi {
        // The account and display name fields use the optional converter, so a null still has an
        // encoding of its own. Using the plain string converter for either field in only one of
        // the three methods would misalign every field after it.
        return GroupMemberDetailsFfi(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Each term comes from the same converter used in write, so an optional field adds whatever
     * that converter needs for its null or present value.
     */
    override fun allocationSize(value: GroupMemberDetailsFfi): ULong = (
            FfiConverterString.allocationSize(value.memberIdHex) +
            FfiConverterOptionalString.allocationSize(value.account) +
            FfiConverterBoolean.allocationSize(value.local) +
            FfiConverterBoolean.allocationSize(value.isAdmin) +
            FfiConverterBoolean.allocationSize(value.isSelf) +
            FfiConverterString.allocationSize(value.npub) +
            FfiConverterOptionalString.allocationSize(value.displayName)
    )

    override fun write(value: GroupMemberDetailsFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.memberIdHex, buf)
            FfiConverterOptionalString.write(value.account, buf)
            FfiConverterBoolean.write(value.local, buf)
            FfiConverterBoolean.write(value.isAdmin, buf)
            FfiConverterBoolean.write(value.isSelf, buf)
            FfiConverterString.write(value.npub, buf)
            FfiConverterOptionalString.write(value.displayName, buf)
    }
}
