/*
 * Resends a failed message as a reply when replyTarget is non-null, and as plain text otherwise.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.SendSummaryFfi

suspend fun retryFailedSendSummary(
    controller: ConversationController,
    account: String,
    replyTarget: String?,
    text: String,
): SendSummaryFfi =
    if (replyTarget != null) {
        // The block's receiver is the Marmot instance, passed on as this.
        controller.appState.marmotIo {
            replyToMessageSend(this, account, controller, replyTarget, text)
        }
    } else {
        controller.appState.marmotIo {
            sendText(this, account, controller, text)
        }
    }
