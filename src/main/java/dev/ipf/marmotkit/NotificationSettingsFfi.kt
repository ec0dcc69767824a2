package dev.ipf.marmotkit

/**
 * An account's notification switches: local notifications and native push.
 */
data class NotificationSettingsFfi(
    var accountRef: String,
    var accountIdHex: String,
    var localNotificationsEnabled: Boolean,
    var nativePushEnabled: Boolean,
) {
    /**
     * The empty companion allows extension members on NotificationSettingsFfi.Companion.
     */
    companion object
}
