/*
 * Deletes the message named by target from the controller's current group for the given account
 * and returns Marmot's send summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

internal class DeleteMessageCall(
    private val account: String,
    private val controller: ConversationController,
    private val target: String,
) {
    suspend operator fun invoke(marmot: Marmot): SendSummaryFfi = marmot.deleteMessage(
        account,
        controller.group.groupIdHex,
        target,
    )

}
