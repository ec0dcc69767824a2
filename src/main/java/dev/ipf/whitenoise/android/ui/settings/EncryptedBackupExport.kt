package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

// Exports the encrypted backup; on success clears the entered passphrases and shows the result.
internal suspend fun exportEncryptedBackup(
    appState: WhiteNoiseAppState,
    chosenPassphrase: String,
    passphrase: MutableState<String>,
    confirmation: MutableState<String>,
    backup: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val exported = appState.exportEncryptedSecretKeyBackup(chosenPassphrase)
    // A null result leaves the typed passphrases in place so the user can retry; only a successful
    // export clears them.
    if (exported != null) {
        passphrase.value = ""
        confirmation.value = ""
        backup.value = exported
    }
    // Runs on success and failure alike, but not if the export throws, which leaves busy set.
    busy.value = false
}
