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
        /**
         * The push server this build was configured with (BuildConfig WHITENOISE_PUSH_*), or null
         * when the build names no server key, in which case native push is unavailable.
         */
        fun fromBuildConfig(): PushServerConfig? {
            val serverPubkeyHex = BuildConfig.WHITENOISE_PUSH_SERVER_PUBKEY_HEX.trim()
            if (serverPubkeyHex.isEmpty()) return null
            return PushServerConfig(
                serverPubkeyHex = serverPubkeyHex,
                relayHint = BuildConfig.WHITENOISE_PUSH_RELAY_HINT.trim().ifEmpty { null },
            )
        }
    }
}
