/*
 * Encodes ChatListUpdateTriggerFfi as a 4-byte Int equal to its ordinal plus one, so the first
 * entry is written as 1.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeChatListUpdateTriggerFfi : FfiConverterRustBuffer<ChatListUpdateTriggerFfi> {
    override fun read(buf: ByteBuffer) =
        try {
            // A stored 0 gives index -1, which throws and is rethrown as RuntimeException.
            ChatListUpdateTriggerFfi.entries[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: ChatListUpdateTriggerFfi) = 4UL

    override fun write(
        value: ChatListUpdateTriggerFfi,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.ordinal + 1)
    }
}
