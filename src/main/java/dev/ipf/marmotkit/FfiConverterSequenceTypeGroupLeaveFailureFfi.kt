/*
 * Converts lists of GroupLeaveFailureFfi to and from a buffer as an Int count followed by each
 * failure, handing every element to its own converter.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

internal object FfiConverterSequenceTypeGroupLeaveFailureFfi: FfiConverterRustBuffer<List<GroupLeaveFailureFfi>> {
    override fun read(buf: ByteBuffer): List<GroupLeaveFailureFfi> {
        val len = buf.getInt()
        return List<GroupLeaveFailureFfi>(len) {
            FfiConverterTypeGroupLeaveFailureFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupLeaveFailureFfi>): ULong = 4UL + value.map { FfiConverterTypeGroupLeaveFailureFfi.allocationSize(it) }.sum()

    override fun write(value: List<GroupLeaveFailureFfi>, buf: ByteBuffer) {
        // An empty list writes only a count of zero, which takes the 4 bytes that allocationSize
        // reserves for it.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGroupLeaveFailureFfi.write(it, buf)
        }
    }
}
