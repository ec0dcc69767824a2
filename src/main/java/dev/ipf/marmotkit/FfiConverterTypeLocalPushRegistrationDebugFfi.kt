/*
 * Serializes LocalPushRegistrationDebugFfi as a fixed run of fields: four booleans, an optional
 * unsigned int, and then a final boolean. The read, allocationSize and write methods each follow
 * this same order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeLocalPushRegistrationDebugFfi: FfiConverterRustBuffer<LocalPushRegistrationDebugFfi> {
    override fun read(buf: ByteBuffer): LocalPushRegistrationDebugFfi {
        // The constructor arguments are positional, so the fifth read supplies localLeafIndex and
        // the last boolean read supplies localTokenCached.
        return LocalPushRegistrationDebugFfi(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * This sums the sizes of the six fields, in the order the fields are written.
     */
    override fun allocationSize(value: LocalPushRegistrationDebugFfi) = (
            FfiConverterBoolean.allocationSize(value.`registered`) +
            FfiConverterBoolean.allocationSize(value.`shareable`) +
            FfiConverterBoolean.allocationSize(value.`localNotificationsEnabled`) +
            FfiConverterBoolean.allocationSize(value.`nativePushEnabled`) +
            FfiConverterOptionalUInt.allocationSize(value.`localLeafIndex`) +
            FfiConverterBoolean.allocationSize(value.`localTokenCached`)
    )

    /**
     * The four leading booleans share a type, so reordering these writes would still decode
     * without error but would assign the flags to the wrong fields.
     */
    override fun write(value: LocalPushRegistrationDebugFfi, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`registered`, buf)
            FfiConverterBoolean.write(value.`shareable`, buf)
            FfiConverterBoolean.write(value.`localNotificationsEnabled`, buf)
            FfiConverterBoolean.write(value.`nativePushEnabled`, buf)
            // This optional value sits between the fourth and last booleans, matching its position
            // in read.
            FfiConverterOptionalUInt.write(value.`localLeafIndex`, buf)
            FfiConverterBoolean.write(value.`localTokenCached`, buf)
    }
}
