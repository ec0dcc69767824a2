/*
 * Returns the relay health report that the given Marmot instance provides.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.RelayHealthFfi

internal suspend fun fetchRelayHealth(marmotIo: Marmot): RelayHealthFfi =
    marmotIo.relayHealth()
