/*
 * Runs an account's conversation work in one scope that waits for its launched jobs and cancels
 * them if the subscription loop throws.
 */
package dev.ipf.whitenoise.android.state

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun ConversationController.runConversationScope(account: String) {
    coroutineScope {
        conversationScope = this
        try {
            // Account catch-up and the disappearing-message sweep run beside the subscription loop.
            launch { appState.catchUpAccounts() }
            launch { runForegroundDisappearingMessageSweep(account) }
            runConversationSubscriptionLoop(account)
        } finally {
            // Reset even when cancelled or failing.
            conversationScope = null
        }
    }
}
