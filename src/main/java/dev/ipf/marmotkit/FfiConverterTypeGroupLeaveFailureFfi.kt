/*
 * Serializes GroupLeaveFailureFfi as two consecutive strings, group id then reason, with read,
 * write and allocationSize all using that order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupLeaveFailureFfi : FfiConverterRustBuffer<GroupLeaveFailureFfi> {
    override fun read(buf: ByteBuffer): GroupLeaveFailureFfi {
        // Both fields are strings, so a mismatched order would decode without error but exchange
        // the id and the reason.
        return GroupLeaveFailureFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: GroupLeaveFailureFfi): ULong = (
        FfiConverterString.allocationSize(value.groupIdHex) +
        FfiConverterString.allocationSize(value.reason)
    )

    override fun write(value: GroupLeaveFailureFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.groupIdHex, buf)
        FfiConverterString.write(value.reason, buf)
    }
}
