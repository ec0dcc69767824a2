/*
 * Serializes List<MarkdownBlockFfi> into a length-prefixed byte sequence and rebuilds the list
 * from one, passing each block to FfiConverterTypeMarkdownBlockFfi.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMarkdownBlockFfi: FfiConverterRustBuffer<List<MarkdownBlockFfi>> {
    override fun read(buf: ByteBuffer): List<MarkdownBlockFfi> {
        val len = buf.getInt()
        // List(len) runs this initializer once per index, counting up from 0, so exactly len
        // blocks are read in sequence.
        return List<MarkdownBlockFfi>(len) {
            FfiConverterTypeMarkdownBlockFfi.read(buf)
        }
    }

    override fun lift(value: RustBuffer.ByValue): List<MarkdownBlockFfi> = super<FfiConverterRustBuffer>.lift(value)

    override fun lower(value: List<MarkdownBlockFfi>): RustBuffer.ByValue = super<FfiConverterRustBuffer>.lower(value)

    // Four bytes for the length prefix plus the size of every item.
    override fun allocationSize(value: List<MarkdownBlockFfi>) = (
        Int.SIZE_BYTES.toULong() + value.sumOf { FfiConverterTypeMarkdownBlockFfi.allocationSize(it) }
    )

    /**
     * write must mirror read, putting the count first and then the blocks in list order. For
     * example, two blocks of 12 and 20 bytes give 4 + 32 = 36 bytes, which is the figure
     * allocationSize reports.
     */
    override fun write(value: List<MarkdownBlockFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeMarkdownBlockFfi.write(it, buf)
        }
    }

    override fun lowerIntoRustBuffer(value: List<MarkdownBlockFfi>): RustBuffer.ByValue =
        super.lowerIntoRustBuffer(value)

    override fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): List<MarkdownBlockFfi> =
        super.liftFromRustBuffer(rbuf)
}
