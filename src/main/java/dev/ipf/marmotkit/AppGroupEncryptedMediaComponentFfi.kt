/*
 * Mutable data record describing one media component, its allowed locator kinds and default blob
 * endpoints.
 */
package dev.ipf.marmotkit

data class AppGroupEncryptedMediaComponentFfi(
    var componentId: UInt,
    var component: String,
    var required: Boolean,
    var mediaFormat: String,
    var allowedLocatorKinds: List<String>,
    var defaultBlobEndpoints: List<AppBlobEndpointFfi>,
) {
    companion object
}
