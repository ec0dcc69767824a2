/*
 * Encodes and decodes lists of ChatListRowFfi as a count-prefixed sequence. read takes the Int
 * count, then decodes that many rows one after another from the buffer's current position.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

internal object FfiConverterSequenceTypeChatListRowFfi: FfiConverterRustBuffer<List<ChatListRowFfi>> {
    override fun read(buf: ByteBuffer): List<ChatListRowFfi> {
        val len = buf.getInt()
        return List<ChatListRowFfi>(len) {
            FfiConverterTypeChatListRowFfi.read(buf)
        }
    }

    /**
     * The 4 covers the Int count. For example, three rows of 20, 30 and 10 bytes give 4 + 60 = 64.
     */
    override fun allocationSize(value: List<ChatListRowFfi>): ULong = 4UL + value.map { FfiConverterTypeChatListRowFfi.allocationSize(it) }.sum()

    override fun write(value: List<ChatListRowFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeChatListRowFfi.write(it, buf)
        }
    }
}
