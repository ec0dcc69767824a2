/*
 * Converts a relay list, an unsigned 64-bit kind followed by a sequence of relay strings, to and
 * from a byte buffer; read and write both keep kind first, and allocationSize adds the two encoded
 * sizes.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeRelayListFfi : FfiConverterRustBuffer<RelayListFfi> {
  override fun read(buf: ByteBuffer): RelayListFfi {
    return RelayListFfi(
      FfiConverterULong.read(buf),
      FfiConverterSequenceString.read(buf),
    )
  }

  override fun allocationSize(value: RelayListFfi) = (
      FfiConverterULong.allocationSize(value.kind) +
      FfiConverterSequenceString.allocationSize(value.relays)
  )

  override fun write(value: RelayListFfi, buf: ByteBuffer) {
    FfiConverterULong.write(value.kind, buf)
    FfiConverterSequenceString.write(value.relays, buf)
  }
}
