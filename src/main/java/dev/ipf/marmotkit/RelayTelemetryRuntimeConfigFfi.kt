/*
 * Holds an OTLP endpoint, bearer token and resource, each nullable.
 */
package dev.ipf.marmotkit

data class RelayTelemetryRuntimeConfigFfi (
    var otlpEndpoint: kotlin.String?,
    var authorizationBearerToken: kotlin.String?,
    var resource: RelayTelemetryResourceFfi?
) {
    companion object
}
