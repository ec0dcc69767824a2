/*
 * Runs the app update action, fetching update info first only when nothing about the latest
 * version is known yet.
 */
package dev.ipf.whitenoise.android.ui.settings

import android.content.Context
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun checkAndHandleAppUpdate(
    appState: WhiteNoiseAppState,
    context: Context,
) {
    // A null latest version triggers one refresh before the action.
    if (appState.appUpdateInfo.latestVersion == null) {
        appState.refreshAppUpdate(true, false)
    }
    appState.handleAppUpdateAction(context)
}
