/*
 * Runs Marmot.secureDeleteExpired for one account and group and returns the result record it
 * produces unchanged.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SecureDeleteExpiredResultFfi

suspend fun secureDeleteExpiredResult(
    marmot: Marmot,
    accountRef: String,
    groupIdHex: String,
): SecureDeleteExpiredResultFfi = marmot.secureDeleteExpired(accountRef, groupIdHex)
