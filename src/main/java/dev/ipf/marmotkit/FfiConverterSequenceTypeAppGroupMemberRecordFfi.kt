/*
 * Serializes List<AppGroupMemberRecordFfi> as an Int count followed by each record through
 * FfiConverterTypeAppGroupMemberRecordFfi, so write, read and allocationSize must agree on this
 * layout.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAppGroupMemberRecordFfi: FfiConverterRustBuffer<List<AppGroupMemberRecordFfi>> {
    override fun read(buf: ByteBuffer): List<AppGroupMemberRecordFfi> {
        val len = buf.getInt()
        return List<AppGroupMemberRecordFfi>(len) {
            FfiConverterTypeAppGroupMemberRecordFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AppGroupMemberRecordFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAppGroupMemberRecordFfi.allocationSize(it) }.sum()
        // Example: an empty list needs 4 bytes, while two records of 12 and 20 bytes need 4 + 32 =
        // 36.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AppGroupMemberRecordFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAppGroupMemberRecordFfi.write(it, buf)
        }
    }
}
