/*
 * Drops the account's own admin role in the controller's group via a supplied Marmot, returning
 * its detailed result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal class SelfDemoteAdminAction(
    private val account: String,
    private val controller: ConversationController,
) {
    suspend operator fun invoke(marmot: Marmot) = marmot.selfDemoteAdminDetailed(account, controller.group.groupIdHex)
}
