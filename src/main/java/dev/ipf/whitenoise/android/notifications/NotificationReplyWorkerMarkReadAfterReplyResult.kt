/*
 * Marks the notification's target message as read through appState and returns the Boolean it
 * reports.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.WhiteNoiseApplication
import kotlinx.coroutines.coroutineScope

internal suspend fun markReadAfterReply(
    application: WhiteNoiseApplication,
    action: NotificationActionTarget,
): Boolean {
    val result = coroutineScope {
        val appState = application.appState
        // A null message id is passed as an empty string rather than skipping the call.
        appState.markNotificationMessageRead(
            accountRef = action.target.accountRef,
            groupIdHex = action.target.groupIdHex,
            messageIdHex = action.target.messageIdHex.orEmpty(),
        )
    }
    return result
}
