package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

/**
 * Resolves a reference to the account's hex id through the Marmot instance; also converts a
 * pubkey as reported by a signer into the account id hex form.
 */
internal suspend fun Marmot.accountIdHexOf(ref: String): String = accountIdHex(ref)
