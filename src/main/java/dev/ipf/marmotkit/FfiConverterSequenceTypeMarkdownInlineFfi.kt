/*
 * Moves lists of MarkdownInlineFfi across the FFI boundary in a length-prefixed layout. write
 * emits the count and then each inline through FfiConverterTypeMarkdownInlineFfi, and read
 * reverses this from the same buffer position.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMarkdownInlineFfi: FfiConverterRustBuffer<List<MarkdownInlineFfi>> {
    override fun read(buf: ByteBuffer): List<MarkdownInlineFfi> {
        // getInt advances buf by four bytes before any element is read.
        val len = buf.getInt()
        return List<MarkdownInlineFfi>(len) {
            FfiConverterTypeMarkdownInlineFfi.read(buf)
        }
    }

    override fun lift(value: RustBuffer.ByValue): List<MarkdownInlineFfi> = super<FfiConverterRustBuffer>.lift(value)

    override fun lower(value: List<MarkdownInlineFfi>): RustBuffer.ByValue = super<FfiConverterRustBuffer>.lower(value)

    // Four bytes for the length prefix plus the size of every item.
    override fun allocationSize(value: List<MarkdownInlineFfi>) = (
        Int.SIZE_BYTES.toULong() + value.sumOf { FfiConverterTypeMarkdownInlineFfi.allocationSize(it) }
    )

    override fun write(value: List<MarkdownInlineFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Elements are written in iteration order with no separator, so if one element's read and
        // write disagree on size, every later element is misread.
        value.iterator().forEach {
            FfiConverterTypeMarkdownInlineFfi.write(it, buf)
        }
    }

    override fun lowerIntoRustBuffer(value: List<MarkdownInlineFfi>): RustBuffer.ByValue =
        super.lowerIntoRustBuffer(value)

    override fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): List<MarkdownInlineFfi> =
        super.liftFromRustBuffer(rbuf)
}
