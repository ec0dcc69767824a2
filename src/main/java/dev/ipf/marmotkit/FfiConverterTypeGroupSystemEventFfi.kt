/*
 * Converts GroupSystemEventFfi records to and from a byte buffer by delegating each field to its
 * own converter in one fixed sequence: two strings, four optional strings, then two optional
 * unsigned longs. The encoding has no field tags or names, so read, write and allocationSize must
 * all walk the fields in the same order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupSystemEventFfi: FfiConverterRustBuffer<GroupSystemEventFfi> {
    override fun read(buf: ByteBuffer): GroupSystemEventFfi {
        // Each read advances the buffer position, and the values fill the constructor's parameters
        // by position, so the two can only be reordered together.
        return GroupSystemEventFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    /**
     * The total is the sum of each field's own encoded size, so it follows whatever lengths the
     * strings and optional values have.
     */
    override fun allocationSize(value: GroupSystemEventFfi) = (
            FfiConverterString.allocationSize(value.`systemType`) +
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterOptionalString.allocationSize(value.`actorAccountIdHex`) +
            FfiConverterOptionalString.allocationSize(value.`subjectAccountIdHex`) +
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`oldName`) +
            FfiConverterOptionalULong.allocationSize(value.`oldRetentionSeconds`) +
            FfiConverterOptionalULong.allocationSize(value.`newRetentionSeconds`)
    )

    /**
     * This must mirror read exactly; swapping two writes of the same type, such as name and
     * oldName, would still decode without error but put the values in the wrong fields.
     */
    override fun write(value: GroupSystemEventFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`systemType`, buf)
            FfiConverterString.write(value.`text`, buf)
            FfiConverterOptionalString.write(value.`actorAccountIdHex`, buf)
            FfiConverterOptionalString.write(value.`subjectAccountIdHex`, buf)
            FfiConverterOptionalString.write(value.`name`, buf)
            FfiConverterOptionalString.write(value.`oldName`, buf)
            FfiConverterOptionalULong.write(value.`oldRetentionSeconds`, buf)
            FfiConverterOptionalULong.write(value.`newRetentionSeconds`, buf)
    }
}
