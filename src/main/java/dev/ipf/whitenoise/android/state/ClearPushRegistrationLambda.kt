/*
 * Suspending wrapper that forwards the account to Marmot.clearPushRegistration and returns its
 * result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.clearPushRegistrationLambda(account: String) = clearPushRegistration(account)
