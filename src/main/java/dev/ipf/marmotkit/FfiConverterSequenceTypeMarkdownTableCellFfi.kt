/*
 * Converts lists of MarkdownTableCellFfi for the FFI layer. It writes an Int cell count, then
 * every cell through FfiConverterTypeMarkdownTableCellFfi, and reads them back in the same order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMarkdownTableCellFfi: FfiConverterRustBuffer<List<MarkdownTableCellFfi>> {
    override fun read(buf: ByteBuffer): List<MarkdownTableCellFfi> {
        // For a row of three cells of 8 bytes each, allocationSize gives 4 + 24 = 28, and read
        // sees a count of 3 here.
        val len = buf.getInt()
        return List<MarkdownTableCellFfi>(len) {
            FfiConverterTypeMarkdownTableCellFfi.read(buf)
        }
    }

    override fun lift(value: RustBuffer.ByValue): List<MarkdownTableCellFfi> = super<FfiConverterRustBuffer>.lift(value)

    override fun lower(value: List<MarkdownTableCellFfi>): RustBuffer.ByValue = super<FfiConverterRustBuffer>.lower(value)

    // Four bytes for the length prefix plus the size of every item.
    override fun allocationSize(value: List<MarkdownTableCellFfi>) = (
        Int.SIZE_BYTES.toULong() + value.sumOf { FfiConverterTypeMarkdownTableCellFfi.allocationSize(it) }
    )

    override fun write(value: List<MarkdownTableCellFfi>, buf: ByteBuffer) {
        // putInt writes at the buffer's current position, so the caller decides where the sequence
        // starts.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeMarkdownTableCellFfi.write(it, buf)
        }
    }

    override fun lowerIntoRustBuffer(value: List<MarkdownTableCellFfi>): RustBuffer.ByValue =
        super.lowerIntoRustBuffer(value)

    override fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): List<MarkdownTableCellFfi> =
        super.liftFromRustBuffer(rbuf)
}
