/*
 * Converts a relay health snapshot, one flag then eleven unsigned counters, to and from a byte
 * buffer. write emits the fields in a fixed order, read takes them back in that same order and
 * hands them positionally to the constructor, and allocationSize sums the encoded sizes so the
 * buffer can be sized before write runs. A field swapped in only one of the three members shifts
 * every later counter.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeRelayHealthFfi : FfiConverterRustBuffer<RelayHealthFfi> {
  override fun read(buf: ByteBuffer): RelayHealthFfi {
    // Arguments are positional, so this order must match both the constructor's parameters and the
    // order used in write.
    return RelayHealthFfi(
      FfiConverterBoolean.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
    )
  }

  /**
   * Must cover exactly the fields that write emits; if a Boolean takes one byte and a UInt four,
   * the sum is 1 + 11 × 4 = 45.
   */
  override fun allocationSize(value: RelayHealthFfi) = (
      FfiConverterBoolean.allocationSize(value.sdkBacked) +
      FfiConverterUInt.allocationSize(value.totalRelays) +
      FfiConverterUInt.allocationSize(value.initialized) +
      FfiConverterUInt.allocationSize(value.pending) +
      FfiConverterUInt.allocationSize(value.connecting) +
      FfiConverterUInt.allocationSize(value.connected) +
      FfiConverterUInt.allocationSize(value.disconnected) +
      FfiConverterUInt.allocationSize(value.terminated) +
      FfiConverterUInt.allocationSize(value.banned) +
      FfiConverterUInt.allocationSize(value.sleeping) +
      FfiConverterUInt.allocationSize(value.connectionAttempts) +
      FfiConverterUInt.allocationSize(value.connectionSuccesses)
  )

  override fun write(value: RelayHealthFfi, buf: ByteBuffer) {
    FfiConverterBoolean.write(value.sdkBacked, buf)
    FfiConverterUInt.write(value.totalRelays, buf)
    FfiConverterUInt.write(value.initialized, buf)
    FfiConverterUInt.write(value.pending, buf)
    FfiConverterUInt.write(value.connecting, buf)
    FfiConverterUInt.write(value.connected, buf)
    FfiConverterUInt.write(value.disconnected, buf)
    FfiConverterUInt.write(value.terminated, buf)
    FfiConverterUInt.write(value.banned, buf)
    FfiConverterUInt.write(value.sleeping, buf)
    FfiConverterUInt.write(value.connectionAttempts, buf)
    FfiConverterUInt.write(value.connectionSuccesses, buf)
  }
}
