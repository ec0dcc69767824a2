/*
 * Creates or updates an account's FCM push registration in Marmot, sending the device token
 * together with the push server's public key and relay hint taken from config.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.PushPlatformFfi
import dev.ipf.marmotkit.PushRegistrationFfi
import dev.ipf.whitenoise.android.notifications.PushServerConfig

suspend fun registerPushForAccount(
    marmot: Marmot,
    account: String,
    token: String,
    config: PushServerConfig,
): PushRegistrationFfi =
    marmot.upsertPushRegistration(
        account,
        PushPlatformFfi.FCM,
        token,
        config.serverPubkeyHex,
        config.relayHint,
    )
