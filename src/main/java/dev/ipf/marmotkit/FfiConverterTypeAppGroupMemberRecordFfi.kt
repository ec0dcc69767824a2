/*
 * Serializes a member record as a string, an optional string and a boolean, in that order, with
 * read, allocationSize and write keeping the same field sequence.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeAppGroupMemberRecordFfi : FfiConverterRustBuffer<AppGroupMemberRecordFfi> {
    override fun read(buf: ByteBuffer): AppGroupMemberRecordFfi {
        return AppGroupMemberRecordFfi(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: AppGroupMemberRecordFfi) = (
            FfiConverterString.allocationSize(value.memberIdHex) +
                    FfiConverterOptionalString.allocationSize(value.account) +
                    FfiConverterBoolean.allocationSize(value.local)
            )

    override fun write(value: AppGroupMemberRecordFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.memberIdHex, buf)
        // account uses the optional-string converter, unlike memberIdHex, so swapping the two
        // converters would misread every field that follows.
        FfiConverterOptionalString.write(value.account, buf)
        FfiConverterBoolean.write(value.local, buf)
    }
}
