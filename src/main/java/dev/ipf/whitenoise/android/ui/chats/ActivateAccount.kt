/*
 * Sets the account with this label as the active one in the app state.
 */
package dev.ipf.whitenoise.android.ui.chats

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun activateAccount(
    state: WhiteNoiseAppState,
    label: String,
) {
    state.setActiveAccount(label)
}
