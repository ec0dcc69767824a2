/*
 * Passes the caller's flag straight to the local notifications setter, so false turns them off.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

suspend fun updateLocalNotifications(state: WhiteNoiseAppState, enabled: Boolean) {
    state.setLocalNotificationsEnabled(enabled)
}
