/*
 * Reads and writes lists of GroupMemberDetailsFfi, putting the element count first as an Int and
 * encoding each element through FfiConverterTypeGroupMemberDetailsFfi.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

internal object FfiConverterSequenceTypeGroupMemberDetailsFfi: FfiConverterRustBuffer<List<GroupMemberDetailsFfi>> {
    override fun read(buf: ByteBuffer): List<GroupMemberDetailsFfi> {
        val len = buf.getInt()
        return List<GroupMemberDetailsFfi>(len) {
            FfiConverterTypeGroupMemberDetailsFfi.read(buf)
        }
    }

    /**
     * A caller can use allocationSize to size the buffer before calling write. An empty list needs
     * exactly 4 bytes.
     */
    override fun allocationSize(value: List<GroupMemberDetailsFfi>): ULong = 4UL + value.map { FfiConverterTypeGroupMemberDetailsFfi.allocationSize(it) }.sum()

    override fun write(value: List<GroupMemberDetailsFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGroupMemberDetailsFfi.write(it, buf)
        }
    }
}
