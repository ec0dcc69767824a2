/*
 * Returns Marmot's media list for the account's group, passing null as the third argument.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun sweepExpiredMediaBeforePrune(accountRef: String, groupIdHex: String, marmot: Marmot) = marmot.listMedia(accountRef, groupIdHex, null)
