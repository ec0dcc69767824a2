package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.core.MarmotClient

// Logs in with the Amber external signer, using the bootstrap relays for both relay lists.
suspend fun Marmot.loginWithAmberSummary(
    appState: WhiteNoiseAppState,
    pubkeyHex: String,
): AccountSummaryFfi = loginExternalSigner(
    pubkeyHex,
    appState.amberSigner.buildSigner(pubkeyHex),
    MarmotClient.bootstrapRelays,
    MarmotClient.bootstrapRelays,
)
