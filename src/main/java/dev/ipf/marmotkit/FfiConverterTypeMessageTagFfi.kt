/*
 * Serializes a MessageTagFfi to and from a byte buffer by handing its single values field, a
 * string sequence, to FfiConverterSequenceString for reading, sizing and writing.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMessageTagFfi: FfiConverterRustBuffer<MessageTagFfi> {
    override fun read(buf: ByteBuffer): MessageTagFfi {
        return MessageTagFfi(
            values = FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: MessageTagFfi) = (
            FfiConverterSequenceString.allocationSize(value.values)
    )

    override fun write(value: MessageTagFfi, buf: ByteBuffer) {
        FfiConverterSequenceString.write(value.values, buf)
    }
}
