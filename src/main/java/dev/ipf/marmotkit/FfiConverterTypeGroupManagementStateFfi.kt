/*
 * Serializes a group management state to and from a byte buffer for the foreign-function boundary.
 * The state is an account id string, five boolean flags, then a list of member action states.
 * read, allocationSize and write each handle these seven fields in one fixed order, so the layout
 * depends on position alone, with no field tags.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupManagementStateFfi: FfiConverterRustBuffer<GroupManagementStateFfi> {
    override fun read(buf: ByteBuffer): GroupManagementStateFfi {
        // Values are read in stream order and passed by position, so swapping two booleans here or
        // in write would silently exchange the flags rather than fail.
        return GroupManagementStateFfi(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeGroupMemberActionStateFfi.read(buf),
        )
    }

    /**
     * The sum includes the whole nested member action list, so a group with more members needs a
     * larger buffer.
     */
    override fun allocationSize(value: GroupManagementStateFfi): ULong = (
            FfiConverterString.allocationSize(value.myAccountIdHex) +
            FfiConverterBoolean.allocationSize(value.isSelfAdmin) +
            FfiConverterBoolean.allocationSize(value.isLastAdmin) +
            FfiConverterBoolean.allocationSize(value.canInvite) +
            FfiConverterBoolean.allocationSize(value.canLeave) +
            FfiConverterBoolean.allocationSize(value.requiresSelfDemoteBeforeLeave) +
            FfiConverterSequenceTypeGroupMemberActionStateFfi.allocationSize(value.memberActions)
    )

    override fun write(value: GroupManagementStateFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.myAccountIdHex, buf)
            FfiConverterBoolean.write(value.isSelfAdmin, buf)
            FfiConverterBoolean.write(value.isLastAdmin, buf)
            FfiConverterBoolean.write(value.canInvite, buf)
            FfiConverterBoolean.write(value.canLeave, buf)
            FfiConverterBoolean.write(value.requiresSelfDemoteBeforeLeave, buf)
            FfiConverterSequenceTypeGroupMemberActionStateFfi.write(value.memberActions, buf)
    }
}
