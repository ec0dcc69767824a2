/*
 * Encodes an AgentStreamStartFfi as its single streamIdHex string, so its size and bytes are
 * exactly those FfiConverterString gives for that string.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAgentStreamStartFfi : FfiConverterRustBuffer<AgentStreamStartFfi> {
    override fun read(buf: ByteBuffer): AgentStreamStartFfi {
        return AgentStreamStartFfi(
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: AgentStreamStartFfi): ULong =
        FfiConverterString.allocationSize(value.streamIdHex)

    override fun write(value: AgentStreamStartFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.streamIdHex, buf)
    }
}
