/*
 * Shows two toggles, one for chat screenshots and one for the incognito keyboard. Each switch
 * reads its position from a property of the app state and writes a tap straight back to that
 * property, so the screen keeps no state of its own.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/** Screenshots in chats and the incognito keyboard; both are stored settings of the app state. */
@Composable
internal fun SecurityPrivacySettingsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    // The scaffold supplies the titled top bar with a back arrow that calls onBack. It also passes
    // a modifier that already fills the screen and is padded below the bar; the column must start
    // from that modifier or it draws under the bar.
    SettingsDetailScaffold(R.string.security_and_privacy, onBack) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState())) {
            // The switch is controlled: its position is always the stored property, and a tap only
            // assigns the new value to that property. No local copy is kept that could drift from
            // the setting.
            ListItem(
                headlineContent = { Text(stringResource(R.string.allow_chat_screenshots)) },
                supportingContent = { Text(stringResource(R.string.allow_chat_screenshots_subtitle)) },
                trailingContent = {
                    Switch(
                        checked = appState.allowChatScreenshotsInChats,
                        onCheckedChange = { appState.allowChatScreenshotsInChats = it },
                    )
                },
            )
            // The same controlled pattern as the screenshot row, bound to the keyboard setting.
            ListItem(
                headlineContent = { Text(stringResource(R.string.force_incognito_keyboard)) },
                supportingContent = { Text(stringResource(R.string.force_incognito_keyboard_subtitle)) },
                trailingContent = {
                    Switch(
                        checked = appState.forceIncognitoKeyboard,
                        onCheckedChange = { appState.forceIncognitoKeyboard = it },
                    )
                },
            )
        }
    }
}
