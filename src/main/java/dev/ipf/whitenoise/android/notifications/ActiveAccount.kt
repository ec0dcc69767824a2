/*
 * Activates an account by its label by signing it in on Marmot.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.activateAccount(label: String): AccountSummaryFfi =
    signInAccount(label)
