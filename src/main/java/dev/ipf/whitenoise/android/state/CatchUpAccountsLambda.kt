/*
 * Suspending wrapper that calls Marmot.catchUpAccounts with no arguments and returns its result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.catchUpAccountsLambda() = catchUpAccounts()
