/*
 * Encodes a list of rows of MarkdownTableCellFfi as a 4-byte Int row count followed by each row.
 * Every row is handed to FfiConverterSequenceTypeMarkdownTableCellFfi, so read, allocationSize and
 * write share one nested layout.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceSequenceTypeMarkdownTableCellFfi: FfiConverterRustBuffer<List<List<MarkdownTableCellFfi>>> {
    override fun read(buf: ByteBuffer): List<List<MarkdownTableCellFfi>> {
        val len = buf.getInt()
        return List<List<MarkdownTableCellFfi>>(len) {
            FfiConverterSequenceTypeMarkdownTableCellFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<List<MarkdownTableCellFfi>>): ULong {
        val sizeForLength = 4UL
        // Each row's size already includes that row's own 4-byte count, so an empty row still adds
        // 4 bytes.
        val sizeForItems = value.map { FfiConverterSequenceTypeMarkdownTableCellFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<List<MarkdownTableCellFfi>>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterSequenceTypeMarkdownTableCellFfi.write(it, buf)
        }
    }
}
