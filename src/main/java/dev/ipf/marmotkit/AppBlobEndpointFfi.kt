/*
 * Mutable data record pairing a locator kind with a base URL.
 */
package dev.ipf.marmotkit

data class AppBlobEndpointFfi(
    var locatorKind: String,
    var baseUrl: String,
) {
    companion object
}
