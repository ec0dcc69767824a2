/*
 * Handles lists of GroupMemberActionStateFfi as a length-prefixed sequence. allocationSize, write
 * and read all walk the elements in the same order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

internal object FfiConverterSequenceTypeGroupMemberActionStateFfi: FfiConverterRustBuffer<List<GroupMemberActionStateFfi>> {
    override fun read(buf: ByteBuffer): List<GroupMemberActionStateFfi> {
        // The count is read in the buffer's current byte order and moves its position forward by
        // 4, so the first element read starts right after it.
        val len = buf.getInt()
        return List<GroupMemberActionStateFfi>(len) {
            FfiConverterTypeGroupMemberActionStateFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupMemberActionStateFfi>): ULong = 4UL + value.map { FfiConverterTypeGroupMemberActionStateFfi.allocationSize(it) }.sum()

    override fun write(value: List<GroupMemberActionStateFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGroupMemberActionStateFfi.write(it, buf)
        }
    }
}
