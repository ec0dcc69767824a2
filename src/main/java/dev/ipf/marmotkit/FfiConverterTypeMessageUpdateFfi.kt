/*
 * Encodes the two MessageUpdateFfi variants as a 4-byte tag followed by the
 * RuntimeMessageReceivedFfi payload that both variants carry. read, allocationSize and write must
 * keep the same numbering, 1 for Message and 2 for AgentStreamStarted, so that bytes written here
 * decode back to the same variant.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMessageUpdateFfi : FfiConverterRustBuffer<MessageUpdateFfi> {
    override fun read(buf: ByteBuffer): MessageUpdateFfi {
        // Any other tag, such as 0 or 3, throws before any payload bytes are consumed.
        return when (buf.getInt()) {
            1 -> MessageUpdateFfi.Message(
                FfiConverterTypeRuntimeMessageReceivedFfi.read(buf),
            )
            2 -> MessageUpdateFfi.AgentStreamStarted(
                FfiConverterTypeRuntimeMessageReceivedFfi.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Both variants cost the same 4-byte tag plus the size of their received payload.
     */
    override fun allocationSize(value: MessageUpdateFfi) = when(value) {
        is MessageUpdateFfi.Message -> (
            // Size of the Int value (4 bytes)
            4UL
            + FfiConverterTypeRuntimeMessageReceivedFfi.allocationSize(value.received)
        )
        is MessageUpdateFfi.AgentStreamStarted -> (
            // Size of the Int value (4 bytes)
            4UL
            + FfiConverterTypeRuntimeMessageReceivedFfi.allocationSize(value.received)
        )
    }

    override fun write(value: MessageUpdateFfi, buf: ByteBuffer) {
        when(value) {
            is MessageUpdateFfi.Message -> {
                buf.putInt(1)
                FfiConverterTypeRuntimeMessageReceivedFfi.write(value.received, buf)
                Unit
            }
            is MessageUpdateFfi.AgentStreamStarted -> {
                buf.putInt(2)
                FfiConverterTypeRuntimeMessageReceivedFfi.write(value.received, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
