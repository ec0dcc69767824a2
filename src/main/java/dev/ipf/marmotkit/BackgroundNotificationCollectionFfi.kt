/*
 * Bundles a collection status with the notification updates gathered and an optional error string.
 */
package dev.ipf.marmotkit

data class BackgroundNotificationCollectionFfi (
    var `status`: NotificationCollectionStatusFfi, 
    var `notifications`: List<NotificationUpdateFfi>, 
    var `error`: kotlin.String?, 
) {
    companion object
}
