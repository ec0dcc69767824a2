/*
 * Calls Marmot.createGroup for the account with an empty string, a one-element list holding npub,
 * and null.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.createProfileChatGroupLambda(account: String, npub: String) =
    createGroup(account, "", listOf(npub), null)
