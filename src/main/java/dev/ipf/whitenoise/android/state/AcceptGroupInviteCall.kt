/*
 * Accepts, for the given account, the invite to the controller's current group through Marmot and
 * returns the resulting group record.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.Marmot

internal class AcceptGroupInviteCall(
    private val account: String,
    private val controller: ConversationController,
) {
    suspend operator fun invoke(marmot: Marmot): AppGroupRecordFfi = marmot.acceptGroupInvite(account, controller.group.groupIdHex)

}
