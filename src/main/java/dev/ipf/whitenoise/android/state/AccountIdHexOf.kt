package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

/**
 * Resolves a reference to the account's hex id through the Marmot instance.
 */
internal suspend fun Marmot.accountIdHexOf(ref: String): String = accountIdHex(ref)
