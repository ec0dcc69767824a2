/*
 * Serializes GroupDetailsFfi as its group record followed by its member sequence, with no tag or
 * prefix of its own.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeGroupDetailsFfi : FfiConverterRustBuffer<GroupDetailsFfi> {
    /**
     * Reads fields in write's order, group then members; changing either side alone breaks
     * decoding.
     */
    override fun read(buf: ByteBuffer): GroupDetailsFfi =
        GroupDetailsFfi(
            FfiConverterTypeAppGroupRecordFfi.read(buf),
            FfiConverterSequenceTypeGroupMemberDetailsFfi.read(buf),
        )

    /**
     * The size is the sum of both field sizes, matching exactly what write emits.
     */
    override fun allocationSize(value: GroupDetailsFfi) =
        (FfiConverterTypeAppGroupRecordFfi.allocationSize(value.group) + FfiConverterSequenceTypeGroupMemberDetailsFfi.allocationSize(value.members))

    override fun write(
        value: GroupDetailsFfi,
        buf: ByteBuffer,
    ) {
        FfiConverterTypeAppGroupRecordFfi.write(value.group, buf)
        FfiConverterSequenceTypeGroupMemberDetailsFfi.write(value.members, buf)
    }
}
