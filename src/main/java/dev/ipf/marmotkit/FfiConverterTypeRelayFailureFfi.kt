/*
 * Serializes a RelayFailureFfi record as two strings, eventIdHex then reason. read takes them in
 * that order as the constructor's two arguments, so swapping either side would silently exchange
 * the two fields.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeRelayFailureFfi: FfiConverterRustBuffer<RelayFailureFfi> {
    override fun read(buf: ByteBuffer): RelayFailureFfi {
        return RelayFailureFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: RelayFailureFfi) = (
            FfiConverterString.allocationSize(value.eventIdHex) +
            FfiConverterString.allocationSize(value.reason)
    )

    override fun write(value: RelayFailureFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.eventIdHex, buf)
        FfiConverterString.write(value.reason, buf)
    }
}
