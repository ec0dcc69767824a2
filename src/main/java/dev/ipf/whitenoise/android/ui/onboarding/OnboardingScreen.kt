/*
 * Runs first-run account setup in two steps, a welcome step and a log-in form, chosen by one
 * saveable flag; system back on the form returns to the welcome step. Three actions (create,
 * import a secret key, log in through AmberLogin's signer) share one inFlightAction state. Each
 * callback starts only when it reads Idle, sets its own value before launching, and hands the
 * state to an invoke class that runs through appState.launchMutation. Both steps read
 * inFlightAction to disable buttons and show progress, and a refused import leaves its message in
 * importErrorRes, which the form shows under the key field.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.WhiteNoiseLogo
import dev.ipf.whitenoise.android.ui.common.rememberQrCodeScanLauncher
import dev.ipf.whitenoise.android.ui.theme.Dimens

/**
 * Shown while no account exists: sign up (create a new identity), or log in with an existing
 * secret key or through the external signer app. Success makes the account active, and the root
 * moves on to the main shell.
 */
@Composable
fun OnboardingScreen(appState: WhiteNoiseAppState) {
    // Which step is showing: the welcome buttons or the log-in form.
    var signingIn by rememberSaveable { mutableStateOf(false) }
    // One action at a time; each action's invoke class puts this back to Idle when it ends.
    val inFlightAction = remember { mutableStateOf(OnboardingAction.Idle) }
    // The secret key is kept in memory only, never in saved instance state.
    val identity = remember { mutableStateOf("") }
    // String resource of the message about the last refused attempt, or null when there is none;
    // the import class and a failed QR scan set it, and any edit, paste, clear or new import
    // clears it.
    val importErrorRes = remember { mutableStateOf<Int?>(null) }
    // Handed to the import class, which needs a Context for its work after success (the clipboard
    // clearing noted in the profile sheet's matching call).
    val context = LocalContext.current

    // The actions run in the app state's scope, so leaving this screen (the account became active)
    // does not cancel their last steps.
    val createIdentity = {
        if (inFlightAction.value == OnboardingAction.Idle) {
            // The state is moved off Idle before the launch, so a second tap in the same frame
            // fails the Idle check above and cannot start a second action.
            inFlightAction.value = OnboardingAction.Creating
            appState.launchMutation { OnboardingCreateIdentity(appState, inFlightAction)() }
        }
    }
    // Blank input never starts an import; the log-in button is disabled for the same condition, so
    // this guard only matters if the callback is reached another way.
    val importIdentity = {
        if (inFlightAction.value == OnboardingAction.Idle && identity.value.isNotBlank()) {
            inFlightAction.value = OnboardingAction.Importing
            // The previous message is dropped at the start of each attempt, so a message that
            // shows afterwards always belongs to this attempt.
            importErrorRes.value = null
            // The key is read once here, so edits made while the import runs do not change what is
            // imported.
            val value = identity.value
            appState.launchMutation {
                OnboardingImportIdentity(appState, value, context, importErrorRes, inFlightAction)()
            }
        }
    }
    val loginWithAmber = {
        if (inFlightAction.value == OnboardingAction.Idle) {
            // Same pattern as the other two actions: mark the action, then launch, so the Idle
            // check shuts out overlapping taps.
            inFlightAction.value = OnboardingAction.AmberLogin
            appState.launchMutation { OnboardingLoginWithAmber(appState, inFlightAction)() }
        }
    }

    // Back from the log-in form returns to the welcome step.
    BackHandler(enabled = signingIn) { signingIn = false }

    // Only one step is composed at a time, but identity, importErrorRes and inFlightAction live
    // above both, so leaving and re-entering the form keeps the typed key and any running action's
    // progress.
    if (signingIn) {
        SignInStep(
            identity = identity,
            importErrorRes = importErrorRes,
            inFlightAction = inFlightAction.value,
            onBack = { signingIn = false },
            onImport = importIdentity,
            onLoginWithAmber = loginWithAmber,
        )
    } else {
        // The welcome step gets only the action value, not the state, so it can show progress but
        // never change it.
        WelcomeStep(
            inFlightAction = inFlightAction.value,
            onSignUp = createIdentity,
            onLogIn = { signingIn = true },
        )
    }
}

/** The app mark and slogans with the two ways in. */
@Composable
private fun WelcomeStep(
    inFlightAction: OnboardingAction,
    onSignUp: () -> Unit,
    onLogIn: () -> Unit,
) {
    // Scaffold padding is applied first, then the content scrolls so that small screens can still
    // reach the buttons.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(Dimens.spaceXl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd, Alignment.CenterVertically),
        ) {
            // Mark and name at the top, with the three slogans below them in a fixed order.
            WhiteNoiseLogo(size = 72.dp)
            Text(
                text = stringResource(R.string.white_noise),
                style = MaterialTheme.typography.headlineMedium,
            )
            listOf(
                R.string.onboarding_slogan_secure_messaging,
                R.string.onboarding_slogan_decentralized,
                R.string.onboarding_slogan_uncensorable,
            ).forEach { slogan ->
                Text(
                    text = stringResource(slogan),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            // Extra gap between the slogans and the action area on top of the column's own
            // spacing.
            Spacer(Modifier.height(Dimens.spaceLg))
            // While creating, the spinner and explanation replace both buttons; for any other
            // non-Idle action (an import or signer log-in started on the form, then left with
            // back) the buttons stay visible but disabled.
            if (inFlightAction == OnboardingAction.Creating) {
                // Key generation and the first relay setup take a moment; say what is happening.
                CircularProgressIndicator()
                Text(
                    text = stringResource(R.string.creating_identity_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.creating_identity),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            } else {
                // Disabled whenever any action runs, matching the Idle check inside the create
                // callback.
                Button(
                    onClick = onSignUp,
                    enabled = inFlightAction == OnboardingAction.Idle,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.onboarding_sign_up),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Opening the log-in form is also blocked while an action runs, so a second action
                // cannot be prepared alongside the first.
                OutlinedButton(
                    onClick = onLogIn,
                    enabled = inFlightAction == OnboardingAction.Idle,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    OnboardingLoginLabel()
                }
            }
        }
    }
}

/** The log-in form: a secret key (typed, pasted or scanned), or the external signer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignInStep(
    identity: MutableState<String>,
    importErrorRes: MutableState<Int?>,
    inFlightAction: OnboardingAction,
    onBack: () -> Unit,
    onImport: () -> Unit,
    onLoginWithAmber: () -> Unit,
) {
    // Needed for reading the system clipboard in the paste button.
    val context = LocalContext.current
    // Computed once per composition and used to disable every input and button on the form while
    // any action runs.
    val idle = inFlightAction == OnboardingAction.Idle
    // A scanned code fills the field; a picture without a readable code is reported like a bad key.
    val scanQrCode = rememberQrCodeScanLauncher { scanned ->
        if (scanned != null) {
            // Surrounding whitespace from the scanned text is dropped, and the old message is
            // cleared because the field now holds new input.
            identity.value = scanned.trim()
            importErrorRes.value = null
        } else {
            // A null result means no readable code was found, so the field keeps its old value and
            // the invalid-key message shows instead.
            importErrorRes.value = R.string.identity_entry_error_invalid_key
        }
    }
    // The back button in the top bar stays enabled even while an action runs; only the scan action
    // follows idle.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.sign_in)) },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                actions = { IconButton(onClick = scanQrCode, enabled = idle) { ScanQrIcon() } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.spaceXl, vertical = Dimens.spaceLg),
            verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
        ) {
            Text(
                text = stringResource(R.string.sign_in_headline),
                style = MaterialTheme.typography.titleLarge,
            )
            // Read once so isError and the supporting text always agree within one composition.
            val errorRes = importErrorRes.value
            // A password keyboard with autocorrect off keeps the key hidden and out of
            // suggestions; the field is locked while an action runs so the value handed to the
            // import stays what is shown.
            OutlinedTextField(
                value = identity.value,
                onValueChange = {
                    identity.value = it
                    // Editing the key clears the message about the previous attempt.
                    importErrorRes.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.nsec_or_npub)) },
                singleLine = true,
                enabled = idle,
                isError = errorRes != null,
                supportingText = {
                    Text(stringResource(errorRes ?: R.string.sign_in_secret_key_help))
                },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                trailingIcon = {
                    // An empty field offers paste; a filled one offers clear.
                    if (identity.value.isEmpty()) {
                        // Paste fills the field from the clipboard's first item, trimmed; when the
                        // clipboard has no text, nothing changes and no message is shown.
                        IconButton(
                            onClick = {
                                readClipboardText(context)?.let {
                                    identity.value = it.trim()
                                    importErrorRes.value = null
                                }
                            },
                            enabled = idle,
                        ) { PasteIcon() }
                    } else {
                        // Clearing also drops any message, since it described the value just
                        // removed.
                        IconButton(
                            onClick = {
                                identity.value = ""
                                importErrorRes.value = null
                            },
                            enabled = idle,
                        ) { ClearIcon() }
                    }
                },
            )
            // Same rule as the import callback: enabled only when idle and the field is not blank.
            Button(
                onClick = onImport,
                enabled = idle && identity.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner replaces the label only for an import; during another action the
                // button is just disabled.
                if (inFlightAction == OnboardingAction.Importing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    OnboardingLoginLabel()
                }
            }
            // A second way to start the same scan as the top-bar action, with the same idle rule.
            OutlinedButton(
                onClick = scanQrCode,
                enabled = idle,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ScanQrButtonContent()
            }
            // Starts the external-signer log-in, which does not use the typed key.
            TextButton(
                onClick = onLoginWithAmber,
                enabled = idle,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Progress shows inside this button only while the signer log-in runs.
                if (inFlightAction == OnboardingAction.AmberLogin) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.onboarding_login_with_amber))
                }
            }
        }
    }
}

/** The text on the system clipboard, or null when it holds none. */
private fun readClipboardText(context: Context): String? {
    // Null when the clipboard service is not available.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return null
    // A clip with no items counts the same as no clip.
    val clip = clipboard.primaryClip?.takeIf { it.itemCount > 0 } ?: return null
    // coerceToText turns the first item into text even when it holds a URI or intent rather than
    // plain text; only that first item is read.
    return clip.getItemAt(0).coerceToText(context)?.toString()
}
