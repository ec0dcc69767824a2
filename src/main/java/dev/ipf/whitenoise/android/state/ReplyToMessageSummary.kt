/*
 * Sends trimmed as a reply to the message replyTarget in the controller's group as the given
 * account, and returns Marmot.replyToMessage's result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.replyToMessageSummary(
    account: String,
    controller: ConversationController,
    replyTarget: String,
    trimmed: String,
) = replyToMessage(
    accountRef = account,
    groupIdHex = controller.group.groupIdHex,
    targetMessageId = replyTarget,
    text = trimmed,
)
