/*
 * Passes the caller's flag straight to the background connection setter, so false turns it off.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

suspend fun updateBackgroundConnection(state: WhiteNoiseAppState, enabled: Boolean) {
    state.setBackgroundConnectionEnabled(enabled)
}
