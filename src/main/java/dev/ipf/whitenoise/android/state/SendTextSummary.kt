/*
 * Sends trimmed as a text message to the controller's group as the given account, returning
 * Marmot.sendText's result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.sendTextSummary(
    account: String,
    controller: ConversationController,
    trimmed: String,
) = sendText(
    accountRef = account,
    groupIdHex = controller.group.groupIdHex,
    text = trimmed,
)
