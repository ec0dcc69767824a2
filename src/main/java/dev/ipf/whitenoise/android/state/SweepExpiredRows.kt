/*
 * Returns Marmot's chat list for the account, passing true as the flag.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun sweepExpiredRows(accountRef: String, marmot: Marmot) = marmot.chatList(accountRef, true)
