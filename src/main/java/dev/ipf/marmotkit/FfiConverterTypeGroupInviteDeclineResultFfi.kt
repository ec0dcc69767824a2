/*
 * Serializes GroupInviteDeclineResultFfi as its group record immediately followed by its send
 * summary, with no tag or length prefix, and read, allocationSize and write all keep that order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupInviteDeclineResultFfi : FfiConverterRustBuffer<GroupInviteDeclineResultFfi> {
    override fun read(buf: ByteBuffer): GroupInviteDeclineResultFfi {
        return GroupInviteDeclineResultFfi(
            FfiConverterTypeAppGroupRecordFfi.read(buf),
            FfiConverterTypeSendSummaryFfi.read(buf),
        )
    }

    /**
     * The size is the plain sum of the two parts because nothing else is written between or around
     * them.
     */
    override fun allocationSize(value: GroupInviteDeclineResultFfi): ULong = (
        FfiConverterTypeAppGroupRecordFfi.allocationSize(value.group) +
        FfiConverterTypeSendSummaryFfi.allocationSize(value.summary)
    )

    override fun write(value: GroupInviteDeclineResultFfi, buf: ByteBuffer) {
        FfiConverterTypeAppGroupRecordFfi.write(value.group, buf)
        FfiConverterTypeSendSummaryFfi.write(value.summary, buf)
    }
}
