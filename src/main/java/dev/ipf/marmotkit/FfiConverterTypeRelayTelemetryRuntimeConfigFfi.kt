/*
 * Converts the telemetry runtime configuration, an optional endpoint, an optional token and an
 * optional nested resource, to and from a byte buffer, with each of the three fields allowed to be
 * null.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeRelayTelemetryRuntimeConfigFfi : FfiConverterRustBuffer<RelayTelemetryRuntimeConfigFfi> {
  override fun read(buf: ByteBuffer): RelayTelemetryRuntimeConfigFfi {
    return RelayTelemetryRuntimeConfigFfi(
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalTypeRelayTelemetryResourceFfi.read(buf),
    )
  }

  override fun allocationSize(value: RelayTelemetryRuntimeConfigFfi) = (
      FfiConverterOptionalString.allocationSize(value.otlpEndpoint) +
      FfiConverterOptionalString.allocationSize(value.authorizationBearerToken) +
      FfiConverterOptionalTypeRelayTelemetryResourceFfi.allocationSize(value.resource)
  )

  override fun write(value: RelayTelemetryRuntimeConfigFfi, buf: ByteBuffer) {
    FfiConverterOptionalString.write(value.otlpEndpoint, buf)
    FfiConverterOptionalString.write(value.authorizationBearerToken, buf)
    // Written last, so read must also take the nested resource last, and allocationSize includes
    // its full nested size.
    FfiConverterOptionalTypeRelayTelemetryResourceFfi.write(value.resource, buf)
  }
}
