/*
 * Converts a telemetry resource description, six required strings and one optional device model
 * string, to and from a byte buffer. write emits the fields in a fixed order, read takes them back
 * in that order as positional constructor arguments, and allocationSize sums their encoded sizes
 * so a buffer can be sized before writing.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeRelayTelemetryResourceFfi : FfiConverterRustBuffer<RelayTelemetryResourceFfi> {
  override fun read(buf: ByteBuffer): RelayTelemetryResourceFfi {
    return RelayTelemetryResourceFfi(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
    )
  }

  override fun allocationSize(value: RelayTelemetryResourceFfi) = (
      FfiConverterString.allocationSize(value.serviceVersion) +
      FfiConverterString.allocationSize(value.serviceInstanceId) +
      FfiConverterString.allocationSize(value.deploymentEnvironment) +
      FfiConverterString.allocationSize(value.tenant) +
      FfiConverterString.allocationSize(value.osType) +
      FfiConverterString.allocationSize(value.osVersion) +
      FfiConverterOptionalString.allocationSize(value.deviceModelIdentifier)
  )

  override fun write(value: RelayTelemetryResourceFfi, buf: ByteBuffer) {
    FfiConverterString.write(value.serviceVersion, buf)
    FfiConverterString.write(value.serviceInstanceId, buf)
    FfiConverterString.write(value.deploymentEnvironment, buf)
    FfiConverterString.write(value.tenant, buf)
    FfiConverterString.write(value.osType, buf)
    FfiConverterString.write(value.osVersion, buf)
    // This is the only nullable field, and its optional converter records whether a value is
    // present, so null survives the round trip.
    FfiConverterOptionalString.write(value.deviceModelIdentifier, buf)
  }
}
