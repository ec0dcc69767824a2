/*
 * Fetches one group's details for an account by passing both identifiers straight to
 * Marmot.groupDetails.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupDetailsFfi
import dev.ipf.marmotkit.Marmot

suspend fun groupDetailsFor(
    marmot: Marmot,
    accountRef: String,
    groupIdHex: String,
): GroupDetailsFfi = marmot.groupDetails(accountRef, groupIdHex)
