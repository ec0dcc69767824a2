/*
 * Encodes one member's action flags as a member id string followed by five booleans. This is the
 * element type of the member action list inside the group management state. The three methods
 * share a single field order, and that order is the whole wire format.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupMemberActionStateFfi: FfiConverterRustBuffer<GroupMemberActionStateFfi> {
    override fun read(buf: ByteBuffer): GroupMemberActionStateFfi {
        // Arguments are positional, so the constructor's parameter order must equal the order
        // write emits, because nothing in the buffer marks which flag is which.
        return GroupMemberActionStateFfi(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: GroupMemberActionStateFfi): ULong = (
            FfiConverterString.allocationSize(value.memberIdHex) +
            FfiConverterBoolean.allocationSize(value.isSelf) +
            FfiConverterBoolean.allocationSize(value.isAdmin) +
            FfiConverterBoolean.allocationSize(value.canRemove) +
            FfiConverterBoolean.allocationSize(value.canPromote) +
            FfiConverterBoolean.allocationSize(value.canDemote)
    )

    override fun write(value: GroupMemberActionStateFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.memberIdHex, buf)
            FfiConverterBoolean.write(value.isSelf, buf)
            FfiConverterBoolean.write(value.isAdmin, buf)
            FfiConverterBoolean.write(value.canRemove, buf)
            FfiConverterBoolean.write(value.canPromote, buf)
            FfiConverterBoolean.write(value.canDemote, buf)
    }
}
