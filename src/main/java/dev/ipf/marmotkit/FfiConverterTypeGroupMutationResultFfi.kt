/*
 * Bundles the result of a group mutation as three nested records: a send summary, the group
 * details and the management state. Each record is handled by its own converter.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupMutationResultFfi: FfiConverterRustBuffer<GroupMutationResultFfi> {
    override fun read(buf: ByteBuffer): GroupMutationResultFfi {
        // Each nested reader consumes only its own record's bytes and leaves the buffer at the
        // start of the next record, so the three calls must stay in this order.
        return GroupMutationResultFfi(
            FfiConverterTypeSendSummaryFfi.read(buf),
            FfiConverterTypeGroupDetailsFfi.read(buf),
            FfiConverterTypeGroupManagementStateFfi.read(buf),
        )
    }

    override fun allocationSize(value: GroupMutationResultFfi): ULong = (
            FfiConverterTypeSendSummaryFfi.allocationSize(value.summary) +
            FfiConverterTypeGroupDetailsFfi.allocationSize(value.details) +
            FfiConverterTypeGroupManagementStateFfi.allocationSize(value.managementState)
    )

    override fun write(value: GroupMutationResultFfi, buf: ByteBuffer) {
            FfiConverterTypeSendSummaryFfi.write(value.summary, buf)
            FfiConverterTypeGroupDetailsFfi.write(value.details, buf)
            FfiConverterTypeGroupManagementStateFfi.write(value.managementState, buf)
    }
}
