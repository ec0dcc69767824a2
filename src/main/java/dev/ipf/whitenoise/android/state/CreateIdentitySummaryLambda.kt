/*
 * Suspending wrapper around Marmot.createIdentity that passes MarmotClient.bootstrapRelays as both
 * of its two arguments.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.core.MarmotClient

internal suspend fun Marmot.createIdentitySummaryLambda() = createIdentity(
    MarmotClient.bootstrapRelays,
    MarmotClient.bootstrapRelays,
)
