/*
 * Switches local notifications on through the app state's suspending setter; callers must run it
 * from a coroutine.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

suspend fun enableLocalNotifications(state: WhiteNoiseAppState) {
    state.setLocalNotificationsEnabled(true)
}
