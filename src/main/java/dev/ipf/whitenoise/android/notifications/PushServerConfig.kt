package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.BuildConfig

/**
 * The push server a device token is registered with: its public key, and the relay where it
 * reads registrations (null when the build names none).
 */
data class PushServerConfig(
    val serverPubkeyHex: String,
    val relayHint: String?,
) {
    companion object {
        /** Setting (system property) that points push at another server key than the build's. */
        const val SERVER_PUBKEY_PROPERTY = "whitenoise.push.serverPubkeyHex"

        /**
         * The push server this build was configured with (BuildConfig WHITENOISE_PUSH_*, or the
         * [SERVER_PUBKEY_PROPERTY] setting), or null when neither names a server key, in which case
         * native push is unavailable.
         */
        fun fromBuildConfig(): PushServerConfig? {
            // A set property wins even when blank. It then trims to empty and gives null, with no
            // fallback to the build value.
            val serverPubkeyHex = (System.getProperty(SERVER_PUBKEY_PROPERTY) ?: BuildConfig.WHITENOISE_PUSH_SERVER_PUBKEY_HEX).trim()
            if (serverPubkeyHex.isEmpty()) return null
            return PushServerConfig(
                serverPubkeyHex = serverPubkeyHex,
                relayHint = BuildConfig.WHITENOISE_PUSH_RELAY_HINT.trim().ifEmpty { null },
            )
        }
    }
}
