/*
 * Fetches the active account's nsec and passes it to the share helper under the given title; a
 * null result shares nothing.
 */
package dev.ipf.whitenoise.android.ui.settings

import android.content.Context
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun shareActiveAccountNsec(
    appState: WhiteNoiseAppState,
    context: Context,
    shareSecretKeyTitle: String,
) {
    val nsec = appState.exportActiveAccountNsec()
    if (nsec != null) {
        shareSecretKey(context, shareSecretKeyTitle, nsec)
    }
}
