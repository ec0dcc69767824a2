/*
 * Converts a media attachment reference record to and from a byte buffer for passing across the
 * native boundary. read rebuilds the record by decoding its ten fields in a fixed order, write
 * encodes them in that same order, and allocationSize adds up each field's encoded size. The three
 * methods must list the fields in one shared order, or decoding will misalign every later field.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMediaAttachmentReferenceFfi : FfiConverterRustBuffer<MediaAttachmentReferenceFfi> {
    override fun read(buf: ByteBuffer): MediaAttachmentReferenceFfi {
        // Arguments are positional, so each read must match the constructor's parameter order; the
        // locator sequence is consumed first.
        return MediaAttachmentReferenceFfi(
            FfiConverterSequenceTypeMediaLocatorFfi.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),    )
    }

    /**
     * Gives the byte count that write produces for this value; the string and sequence sizes vary
     * with their contents.
     */
    override fun allocationSize(value: MediaAttachmentReferenceFfi) = (
            FfiConverterSequenceTypeMediaLocatorFfi.allocationSize(value.locators) +
            FfiConverterString.allocationSize(value.ciphertextSha256) +
            FfiConverterString.allocationSize(value.plaintextSha256) +
            FfiConverterString.allocationSize(value.nonceHex) +
            FfiConverterString.allocationSize(value.fileName) +
            FfiConverterString.allocationSize(value.mediaType) +
            FfiConverterString.allocationSize(value.version) +
            FfiConverterULong.allocationSize(value.sourceEpoch) +
            FfiConverterOptionalString.allocationSize(value.dim) +
            FfiConverterOptionalString.allocationSize(value.thumbhash)
    )

    override fun write(value: MediaAttachmentReferenceFfi, buf: ByteBuffer) {
            // The record itself gets no tag or length prefix, so read depends entirely on this
            // field order.
            FfiConverterSequenceTypeMediaLocatorFfi.write(value.locators, buf)
            FfiConverterString.write(value.ciphertextSha256, buf)
            FfiConverterString.write(value.plaintextSha256, buf)
            FfiConverterString.write(value.nonceHex, buf)
            FfiConverterString.write(value.fileName, buf)
            FfiConverterString.write(value.mediaType, buf)
            FfiConverterString.write(value.version, buf)
            FfiConverterULong.write(value.sourceEpoch, buf)
            FfiConverterOptionalString.write(value.dim, buf)
            FfiConverterOptionalString.write(value.thumbhash, buf)
    }
}
