/*
 * Publishes the edited profile metadata through the app state, then clears the caller's busy flag
 * even if publishing throws.
 */
package dev.ipf.whitenoise.android.ui.profile

import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.UserProfileMetadataFfi
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun saveProfileCoroutine(
    appState: WhiteNoiseAppState,
    metadata: UserProfileMetadataFfi,
    busy: MutableState<Boolean>,
) {
    try {
        appState.publishProfile(metadata)
    } finally {
        busy.value = false
    }
}
