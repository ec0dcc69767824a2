/*
 * Suspending wrapper forwarding the account, event id hex and relay list unchanged to
 * Marmot.deleteAccountKeyPackage.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.deleteKeyPackageLambda(account: String, eventIdHex: String, relays: List<String>) =
    deleteAccountKeyPackage(account, eventIdHex, relays)
