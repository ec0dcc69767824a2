/*
 * Encodes and decodes lists of MarkdownAlignmentFfi as an Int count followed by the elements back
 * to back. FfiConverterTypeMarkdownAlignmentFfi handles each element, and nothing in the layout
 * marks where one element ends.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMarkdownAlignmentFfi: FfiConverterRustBuffer<List<MarkdownAlignmentFfi>> {
    override fun read(buf: ByteBuffer): List<MarkdownAlignmentFfi> {
        val len = buf.getInt()
        return List<MarkdownAlignmentFfi>(len) {
            // Each call consumes one element and advances buf, so elements come back in the order
            // write put them.
            FfiConverterTypeMarkdownAlignmentFfi.read(buf)
        }
    }

    /**
     * lift, lower and the RustBuffer helpers below call the interface defaults, so only read,
     * write and allocationSize are specific to this type.
     */
    override fun lift(value: RustBuffer.ByValue): List<MarkdownAlignmentFfi> = super<FfiConverterRustBuffer>.lift(value)

    override fun lower(value: List<MarkdownAlignmentFfi>): RustBuffer.ByValue = super<FfiConverterRustBuffer>.lower(value)

    // Four bytes for the length prefix plus the size of every item.
    override fun allocationSize(value: List<MarkdownAlignmentFfi>) = (
        Int.SIZE_BYTES.toULong() + value.sumOf { FfiConverterTypeMarkdownAlignmentFfi.allocationSize(it) }
    )

    override fun write(value: List<MarkdownAlignmentFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeMarkdownAlignmentFfi.write(it, buf)
        }
    }

    override fun lowerIntoRustBuffer(value: List<MarkdownAlignmentFfi>): RustBuffer.ByValue =
        super.lowerIntoRustBuffer(value)

    override fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): List<MarkdownAlignmentFfi> =
        super.liftFromRustBuffer(rbuf)
}
