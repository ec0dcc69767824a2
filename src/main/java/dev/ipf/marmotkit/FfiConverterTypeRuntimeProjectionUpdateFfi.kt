/*
 * Converts a projection update event, made of an account id hex string, an account label and a
 * nested timeline projection update, to and from a byte buffer, with the same two-string prefix as
 * the received-message converter.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeRuntimeProjectionUpdateFfi : FfiConverterRustBuffer<RuntimeProjectionUpdateFfi> {
  override fun read(buf: ByteBuffer): RuntimeProjectionUpdateFfi {
    return RuntimeProjectionUpdateFfi(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterTypeTimelineProjectionUpdateFfi.read(buf),
    )
  }

  /**
   * Sums both strings plus the nested update's own size, so a buffer sized from this value fits
   * what write emits.
   */
  override fun allocationSize(value: RuntimeProjectionUpdateFfi) = (
      FfiConverterString.allocationSize(value.accountIdHex) +
      FfiConverterString.allocationSize(value.accountLabel) +
      FfiConverterTypeTimelineProjectionUpdateFfi.allocationSize(value.update)
  )

  override fun write(value: RuntimeProjectionUpdateFfi, buf: ByteBuffer) {
    FfiConverterString.write(value.accountIdHex, buf)
    FfiConverterString.write(value.accountLabel, buf)
    FfiConverterTypeTimelineProjectionUpdateFfi.write(value.update, buf)
  }
}
