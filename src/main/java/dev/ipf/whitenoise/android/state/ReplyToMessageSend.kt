/*
 * Sends a text reply to the message named by replyTarget in the conversation's group and returns
 * Marmot's send summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

suspend fun replyToMessageSend(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
    replyTarget: String,
    text: String,
): SendSummaryFfi = marmot.replyToMessage(account, controller.group.groupIdHex, replyTarget, text)
