/*
 * Mutable value type describing the running service, deployment, tenant and operating system; only
 * deviceModelIdentifier may be null.
 */
package dev.ipf.marmotkit

data class RelayTelemetryResourceFfi (
    var serviceVersion: kotlin.String,
    var serviceInstanceId: kotlin.String,
    var deploymentEnvironment: kotlin.String,
    var tenant: kotlin.String,
    var osType: kotlin.String,
    var osVersion: kotlin.String,
    var deviceModelIdentifier: kotlin.String?
) {
    companion object
}
