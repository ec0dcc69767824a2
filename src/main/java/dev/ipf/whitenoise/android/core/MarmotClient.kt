package dev.ipf.whitenoise.android.core

/**
 * Client-wide settings shared by every account on this device.
 */
object MarmotClient {
    /**
     * Relays used to reach the network before an account has published its own relay lists:
     * login, identity creation and relay-list updates pass them for both list kinds.
     */
    val bootstrapRelays: List<String> = listOf(
        "wss://relay.damus.io",
        "wss://nos.lol",
        "wss://relay.primal.net",
    )
}
