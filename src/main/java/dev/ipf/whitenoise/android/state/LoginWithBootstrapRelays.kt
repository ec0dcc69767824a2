package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.core.MarmotClient

/**
 * Logs in with [trimmed], passing the bootstrap relays for both relay lists.
 */
internal suspend fun Marmot.loginWithBootstrapRelays(
    trimmed: String,
): AccountSummaryFfi =
    login(
        trimmed,
        MarmotClient.bootstrapRelays,
        MarmotClient.bootstrapRelays,
    )
