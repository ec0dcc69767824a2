/*
 * Forwards a read mark for one message to the app state, using the account and group named by a
 * notification target. The wrapper packages that call as a suspend block to be launched later.
 */
package dev.ipf.whitenoise.android.ui.navigation

import dev.ipf.whitenoise.android.notifications.NotificationTarget
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

suspend fun markMessageRead(
    appState: WhiteNoiseAppState,
    target: NotificationTarget,
    messageIdHex: String,
) {
    appState.markNotificationMessageRead(
        target.accountRef,
        target.groupIdHex,
        messageIdHex,
    )
}

/** [markMessageRead] as a block for `appState.launchMutation`. */
fun markReadThroughMutation(
    appState: WhiteNoiseAppState,
    target: NotificationTarget,
    messageIdHex: String,
): suspend () -> Unit = { markMessageRead(appState, target, messageIdHex) }
