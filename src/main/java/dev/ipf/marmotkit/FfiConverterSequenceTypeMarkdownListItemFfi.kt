/*
 * Turns List<MarkdownListItemFfi> into bytes and back, using a 4-byte count and then each item as
 * FfiConverterTypeMarkdownListItemFfi lays it out. read uses the count written by write to size
 * the rebuilt list.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMarkdownListItemFfi: FfiConverterRustBuffer<List<MarkdownListItemFfi>> {
    override fun read(buf: ByteBuffer): List<MarkdownListItemFfi> {
        val len = buf.getInt()
        return List<MarkdownListItemFfi>(len) {
            // A count of zero yields an empty list without reading any more bytes.
            FfiConverterTypeMarkdownListItemFfi.read(buf)
        }
    }

    override fun lift(value: RustBuffer.ByValue): List<MarkdownListItemFfi> = super<FfiConverterRustBuffer>.lift(value)

    override fun lower(value: List<MarkdownListItemFfi>): RustBuffer.ByValue = super<FfiConverterRustBuffer>.lower(value)

    // Four bytes for the length prefix plus the size of every item.
    override fun allocationSize(value: List<MarkdownListItemFfi>) = (
        Int.SIZE_BYTES.toULong() + value.sumOf { FfiConverterTypeMarkdownListItemFfi.allocationSize(it) }
    )

    override fun write(value: List<MarkdownListItemFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeMarkdownListItemFfi.write(it, buf)
        }
    }

    /**
     * Both RustBuffer helpers just call the inherited implementation, so the layout is set only by
     * read, write and allocationSize.
     */
    override fun lowerIntoRustBuffer(value: List<MarkdownListItemFfi>): RustBuffer.ByValue =
        super.lowerIntoRustBuffer(value)

    override fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): List<MarkdownListItemFfi> =
        super.liftFromRustBuffer(rbuf)
}
