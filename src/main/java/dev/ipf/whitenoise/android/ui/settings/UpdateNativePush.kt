/*
 * Passes the caller's flag straight to the native push setter, so false turns it off.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

suspend fun updateNativePush(state: WhiteNoiseAppState, enabled: Boolean) {
    state.setNativePushEnabled(enabled)
}
