/*
 * Fetches group details from Marmot for one account, using the conversation controller's hex group
 * id.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupDetailsFfi
import dev.ipf.marmotkit.Marmot

suspend fun fetchGroupDetails(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): GroupDetailsFfi = marmot.groupDetails(account, controller.group.groupIdHex)
