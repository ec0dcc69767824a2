package dev.ipf.marmotkit

/**
 * Unread message count of one account.
 *
 * Nothing reads this record yet and no converter for it is in the bindings; the fields are the
 * fewest its name implies (which account, how many unread).
 */
data class AccountUnreadFfi(
    var accountIdHex: String,
    var unreadCount: ULong,
) {
    /**
     * Empty, so extension functions can be declared on AccountUnreadFfi.Companion.
     */
    companion object
}
