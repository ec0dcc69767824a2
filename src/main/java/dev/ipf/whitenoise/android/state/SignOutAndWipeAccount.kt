package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.WipeOutcomeFfi

// Signs out and wipes the account identified by `wipedRef`, returning the
// engine's wipe outcome.
suspend fun Marmot.signOutAndWipeAccount(wipedRef: String): WipeOutcomeFfi =
    signOutAndWipe(wipedRef)
