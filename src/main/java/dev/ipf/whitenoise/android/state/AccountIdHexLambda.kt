/*
 * Extension that passes the reference unchanged to Marmot.accountIdHex and returns its result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal fun Marmot.accountIdHexLambda(reference: String) = accountIdHex(reference)
