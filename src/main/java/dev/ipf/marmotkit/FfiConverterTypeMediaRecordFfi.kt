/*
 * Encodes MediaRecordFfi into a ByteBuffer and decodes it back by delegating each of its nine
 * fields to that type's converter, including a nested attachment reference and an optional
 * caption. The order of the calls is the whole wire layout. read passes the decoded values
 * positionally to the constructor, so the order must match write, allocationSize and the
 * constructor's parameter list.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMediaRecordFfi : FfiConverterRustBuffer<MediaRecordFfi> {
    override fun read(buf: ByteBuffer): MediaRecordFfi {
        // Arguments are positional, and four of the first five are strings. A misordered read
        // would still type-check yet put, for example, the group id into direction.
        return MediaRecordFfi(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeMediaAttachmentReferenceFfi.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: MediaRecordFfi) = (
            FfiConverterString.allocationSize(value.`messageIdHex`) +
            FfiConverterUInt.allocationSize(value.`attachmentIndex`) +
            FfiConverterString.allocationSize(value.`direction`) +
            FfiConverterString.allocationSize(value.`groupIdHex`) +
            FfiConverterString.allocationSize(value.`sender`) +
            FfiConverterTypeMediaAttachmentReferenceFfi.allocationSize(value.`reference`) +
            FfiConverterOptionalString.allocationSize(value.`caption`) +
            FfiConverterULong.allocationSize(value.`recordedAt`) +
            FfiConverterULong.allocationSize(value.`receivedAt`)
    )

    override fun write(value: MediaRecordFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`messageIdHex`, buf)
            FfiConverterUInt.write(value.`attachmentIndex`, buf)
            FfiConverterString.write(value.`direction`, buf)
            FfiConverterString.write(value.`groupIdHex`, buf)
            FfiConverterString.write(value.`sender`, buf)
            // The nested reference's byte length is decided by its own converter, and
            // allocationSize asks that same converter, so the two figures agree. caption, which
            // follows, starts wherever the reference ends.
            FfiConverterTypeMediaAttachmentReferenceFfi.write(value.`reference`, buf)
            FfiConverterOptionalString.write(value.`caption`, buf)
            // recordedAt and receivedAt are adjacent ULongs, so their order here must mirror
            // read's, or the two values swap without any error.
            FfiConverterULong.write(value.`recordedAt`, buf)
            FfiConverterULong.write(value.`receivedAt`, buf)
    }
}
