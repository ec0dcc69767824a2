/*
 * Draining the pending push-wake catch-up here consists only of making sure the app state's
 * notification runtime has started.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun WhiteNoiseAppState.drainPendingPushWakeCatchUp() {
    ensureNotificationRuntimeStarted()
}
