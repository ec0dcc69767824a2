/*
 * Converts SecureDeleteExpiredResultFfi to and from a buffer as an unsigned long prunedMessages
 * value followed by a list of mediaCiphertextSha256 strings. Each field goes to its own converter,
 * in one order shared by read, write and allocationSize.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeSecureDeleteExpiredResultFfi: FfiConverterRustBuffer<SecureDeleteExpiredResultFfi> {
    override fun read(buf: ByteBuffer): SecureDeleteExpiredResultFfi {
        return SecureDeleteExpiredResultFfi(
            FfiConverterULong.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    /**
     * The two field sizes are summed, so a caller can size the buffer before write fills it.
     */
    override fun allocationSize(value: SecureDeleteExpiredResultFfi) = (
            FfiConverterULong.allocationSize(value.`prunedMessages`) +
            FfiConverterSequenceString.allocationSize(value.`mediaCiphertextSha256`)
    )

    override fun write(value: SecureDeleteExpiredResultFfi, buf: ByteBuffer) {
            FfiConverterULong.write(value.`prunedMessages`, buf)
            FfiConverterSequenceString.write(value.`mediaCiphertextSha256`, buf)
    }
}
