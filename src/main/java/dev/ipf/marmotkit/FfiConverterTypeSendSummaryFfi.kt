/*
 * Serializes SendSummaryFfi as an unsigned int published value followed by a list of messageIds
 * strings. read, allocationSize and write all use this same field order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeSendSummaryFfi: FfiConverterRustBuffer<SendSummaryFfi> {
    override fun read(buf: ByteBuffer): SendSummaryFfi {
        return SendSummaryFfi(
            FfiConverterUInt.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: SendSummaryFfi) = (
            FfiConverterUInt.allocationSize(value.`published`) +
            FfiConverterSequenceString.allocationSize(value.`messageIds`)
    )

    /**
     * read rebuilds the object by position, so writing in any other order would give bytes to the
     * wrong fields.
     */
    override fun write(value: SendSummaryFfi, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`published`, buf)
            FfiConverterSequenceString.write(value.`messageIds`, buf)
    }
}
