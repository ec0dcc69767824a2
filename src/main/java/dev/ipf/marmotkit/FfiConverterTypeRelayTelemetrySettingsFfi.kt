/*
 * Converts telemetry settings, an export flag followed by an unsigned 64-bit export interval in
 * seconds, to and from a byte buffer.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeRelayTelemetrySettingsFfi : FfiConverterRustBuffer<RelayTelemetrySettingsFfi> {
  override fun read(buf: ByteBuffer): RelayTelemetrySettingsFfi {
    return RelayTelemetrySettingsFfi(
      FfiConverterBoolean.read(buf),
      FfiConverterULong.read(buf),
    )
  }

  override fun allocationSize(value: RelayTelemetrySettingsFfi) = (
      FfiConverterBoolean.allocationSize(value.exportEnabled) +
      FfiConverterULong.allocationSize(value.exportIntervalSeconds)
  )

  override fun write(value: RelayTelemetrySettingsFfi, buf: ByteBuffer) {
    FfiConverterBoolean.write(value.exportEnabled, buf)
    // The interval follows the flag, matching read, which passes the flag as the first constructor
    // argument.
    FfiConverterULong.write(value.exportIntervalSeconds, buf)
  }
}
