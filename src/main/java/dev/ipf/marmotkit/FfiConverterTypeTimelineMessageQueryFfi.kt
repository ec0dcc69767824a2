/*
 * Serializes TimelineMessageQueryFfi, a set of seven optional fields, by passing each field in
 * turn to the optional converter for its type. The fields are a group id, search text, before and
 * after values each paired with a message id string, and a limit, and every one of them may be
 * null. read builds the object by position, so its seven reads must stay in step with the seven
 * writes.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineMessageQueryFfi: FfiConverterRustBuffer<TimelineMessageQueryFfi> {
    override fun read(buf: ByteBuffer): TimelineMessageQueryFfi {
        return TimelineMessageQueryFfi(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalUInt.read(buf),
        )
    }

    /**
     * The total is the sum of all seven optional field sizes, so a null field still adds whatever
     * its converter reports for an absent value.
     */
    override fun allocationSize(value: TimelineMessageQueryFfi) = (
            FfiConverterOptionalString.allocationSize(value.`groupIdHex`) +
            FfiConverterOptionalString.allocationSize(value.`search`) +
            FfiConverterOptionalULong.allocationSize(value.`before`) +
            FfiConverterOptionalString.allocationSize(value.`beforeMessageId`) +
            FfiConverterOptionalULong.allocationSize(value.`after`) +
            FfiConverterOptionalString.allocationSize(value.`afterMessageId`) +
            FfiConverterOptionalUInt.allocationSize(value.`limit`)
    )

    override fun write(value: TimelineMessageQueryFfi, buf: ByteBuffer) {
            FfiConverterOptionalString.write(value.`groupIdHex`, buf)
            FfiConverterOptionalString.write(value.`search`, buf)
            FfiConverterOptionalULong.write(value.`before`, buf)
            FfiConverterOptionalString.write(value.`beforeMessageId`, buf)
            FfiConverterOptionalULong.write(value.`after`, buf)
            FfiConverterOptionalString.write(value.`afterMessageId`, buf)
            FfiConverterOptionalUInt.write(value.`limit`, buf)
    }
}
