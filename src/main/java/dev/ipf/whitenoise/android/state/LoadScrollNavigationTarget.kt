/*
 * Forwards the account and index unchanged to loadUntilMessageAvailable and returns its Boolean.
 */
package dev.ipf.whitenoise.android.state

internal suspend fun ConversationController.loadScrollNavigationTarget(
    account: String,
    index: Int,
): Boolean = loadUntilMessageAvailable(account, index)
