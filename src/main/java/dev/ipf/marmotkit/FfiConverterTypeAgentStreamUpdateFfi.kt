/*
 * Encodes an AgentStreamUpdateFfi as text in FfiConverterString's encoding, followed by finished
 * as one byte. allocationSize is therefore the string's size plus 1, and read takes the fields in
 * that order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAgentStreamUpdateFfi : FfiConverterRustBuffer<AgentStreamUpdateFfi> {
    override fun read(buf: ByteBuffer): AgentStreamUpdateFfi {
        return AgentStreamUpdateFfi(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: AgentStreamUpdateFfi): ULong = (
        FfiConverterString.allocationSize(value.text) +
        FfiConverterBoolean.allocationSize(value.finished)
    )

    override fun write(value: AgentStreamUpdateFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.text, buf)
        FfiConverterBoolean.write(value.finished, buf)
    }
}
