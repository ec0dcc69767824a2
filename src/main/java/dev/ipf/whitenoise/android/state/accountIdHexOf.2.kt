package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

/**
 * Converts a pubkey as reported by a signer into the account id hex form.
 */
suspend fun Marmot.accountIdHexOf(reportedPubkey: String): String = accountIdHex(reportedPubkey)
