/*
 * Forwards the account string to Marmot.accountRelayLists and returns whatever it yields.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal fun Marmot.accountRelayListsLambda(account: String) = accountRelayLists(account)
