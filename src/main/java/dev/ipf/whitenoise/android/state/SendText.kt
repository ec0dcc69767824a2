/*
 * Sends plain text to the conversation's group through Marmot and returns the resulting send
 * summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

suspend fun sendText(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
    text: String,
): SendSummaryFfi = marmot.sendText(account, controller.group.groupIdHex, text)
