/*
 * Opens a group-state subscription for one account, keyed by the controller's group id in hex.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupStateSubscription
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.openGroupStateSubscription(
    account: String,
    controller: ConversationController,
): GroupStateSubscription = subscribeGroupState(account, controller.group.groupIdHex)
