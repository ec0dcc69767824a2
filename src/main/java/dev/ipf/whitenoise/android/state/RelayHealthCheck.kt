/*
 * Returns Marmot's relay health report through a thin suspend wrapper for callers.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.RelayHealthFfi

internal suspend fun relayHealthCheck(marmot: Marmot): RelayHealthFfi = marmot.relayHealth()
