package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AccountKeyPackageFfi
import dev.ipf.marmotkit.Marmot

/** Published key packages currently associated with [account]. */
suspend fun Marmot.fetchKeyPackages(
    account: String,
    bootstrapRelays: List<String>,
): List<AccountKeyPackageFfi> = accountKeyPackages(account, bootstrapRelays)
