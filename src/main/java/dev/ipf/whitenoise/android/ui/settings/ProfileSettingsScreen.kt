/*
 * Shows the active account's avatar, display name and npub, with a button that presents that
 * npub's profile for editing. Entering the screen, or switching accounts, calls requestProfile for
 * the account. The name and avatar URL are looked up from appState on each recomposition. With no
 * active account the column stays empty.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.Avatar

/**
 * The active account's profile at a glance; editing happens in the profile sheet, which the
 * button presents for the account's own npub.
 */
@Composable
internal fun ProfileSettingsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    val account = appState.activeAccount
    // Keyed on the account id, so the request repeats only when the active account changes;
    // nothing is requested while it is null.
    LaunchedEffect(account?.accountIdHex) {
        account?.let { appState.requestProfile(it.accountIdHex) }
    }
    SettingsDetailScaffold(R.string.profile, onBack) { modifier ->
        Column(
            modifier = modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (account != null) {
                // Read so the name and picture follow profile updates.
                appState.profileRevisionForCompose
                // Looked up after the revision read in the same scope, so a new revision
                // recomposes this block and fetches the name and avatar URL again.
                val name = appState.displayName(account.accountIdHex)
                Avatar(
                    displayName = name,
                    accountIdHex = account.accountIdHex,
                    size = 96.dp,
                    avatarUrl = appState.avatarUrl(account.accountIdHex),
                )
                Text(name, style = MaterialTheme.typography.titleLarge)
                Text(
                    appState.npub(account.accountIdHex),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The npub is computed again at tap time from the captured account, giving the
                // same value shown above.
                Button(
                    onClick = { appState.presentProfile(appState.npub(account.accountIdHex)) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.profile_settings_subtitle))
                }
            }
        }
    }
}
