/*
 * Asks Marmot to retry convergence of the conversation's group for one account and returns its
 * send summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

suspend fun retryGroupConvergence(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): SendSummaryFfi =
    marmot.retryGroupConvergence(account, controller.group.groupIdHex)
