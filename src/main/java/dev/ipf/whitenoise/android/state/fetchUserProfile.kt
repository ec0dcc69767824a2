/*
 * Looks up profile metadata for a hex account id; the result may be null.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.UserProfileMetadataFfi

suspend fun Marmot.fetchUserProfile(accountIdHex: String): UserProfileMetadataFfi? =
    userProfile(accountIdHex)
