/*
 * Serializes a group's MLS state as a string, an unsigned long, an unsigned int and a list of
 * unsigned shorts, in that fixed order. allocationSize adds up each field's size so that a buffer
 * can be sized before write fills it.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeAppGroupMlsStateFfi : FfiConverterRustBuffer<AppGroupMlsStateFfi> {
    override fun read(buf: ByteBuffer): AppGroupMlsStateFfi {
        // Each converter takes its bytes from buf and moves its position forward, so these four
        // reads must stay in this order.
        return AppGroupMlsStateFfi(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceUShort.read(buf),
        )
    }

    override fun allocationSize(value: AppGroupMlsStateFfi) = (
            FfiConverterString.allocationSize(value.groupIdHex) +
                    FfiConverterULong.allocationSize(value.epoch) +
                    FfiConverterUInt.allocationSize(value.memberCount) +
                    FfiConverterSequenceUShort.allocationSize(value.requiredAppComponents)
            )

    override fun write(value: AppGroupMlsStateFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.groupIdHex, buf)
        FfiConverterULong.write(value.epoch, buf)
        FfiConverterUInt.write(value.memberCount, buf)
        FfiConverterSequenceUShort.write(value.requiredAppComponents, buf)
    }
}
