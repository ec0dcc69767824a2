/*
 * Identifies a notification user by hex account id, with optional name and picture URL.
 */
package dev.ipf.marmotkit

public data class NotificationUserFfi (
    public var accountIdHex: kotlin.String,
    public var displayName: kotlin.String?,
    public var pictureUrl: kotlin.String?
) {
    public companion object
}
