package dev.ipf.whitenoise.android.state

/** The two relay lists an account publishes: NIP-65 (read/write) and inbox (DM) relays. */
enum class RelayListKind {
    Nip65,
    Inbox,
}
