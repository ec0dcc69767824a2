/*
 * Builds the identity settings screen and the passphrase rating behind its encrypted backup. The
 * screen offers the secret key two ways: sharing it through shareActiveAccountNsec in a coroutine,
 * and EncryptedBackupSection, which keeps the passphrase, confirmation, result and busy flag as
 * remembered state. Each recomposition rates the passphrase with
 * encryptedBackupPassphraseStrength. That rating and an exact match with the confirmation gate the
 * create button, which passes the chosen passphrase and all four holders to exportEncryptedBackup.
 * Once the backup string is non-empty it is shown with a copy button.
 */
package dev.ipf.whitenoise.android.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EncryptedBackupPassphraseStrength
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.SectionCard
import kotlinx.coroutines.launch

/** Passphrases shorter than this are refused for an encrypted backup. */
internal const val ENCRYPTED_BACKUP_MIN_PASSPHRASE_LENGTH = 12

/**
 * Rates a backup passphrase. Below the minimum length it is too short. Otherwise length and the
 * kinds of characters used (lower case, upper case, digits, others) decide: long passphrases
 * with some variety, or fairly long ones with much variety, are strong; few distinct characters
 * keep any passphrase weak.
 */
internal fun encryptedBackupPassphraseStrength(passphrase: String): EncryptedBackupPassphraseStrength {
    val length = passphrase.length
    // Example: an 11-character passphrase returns TooShort here whatever characters it uses, while
    // exactly 12 characters go on to the rating.
    if (length < ENCRYPTED_BACKUP_MIN_PASSPHRASE_LENGTH) return EncryptedBackupPassphraseStrength.TooShort
    // Counts how many of the four character classes occur at least once, giving 0 to 4; spaces and
    // punctuation both count toward the fourth class.
    val kinds = listOf(
        passphrase.any { it.isLowerCase() },
        passphrase.any { it.isUpperCase() },
        passphrase.any { it.isDigit() },
        passphrase.any { !it.isLetterOrDigit() },
    ).count { it }
    // The branches are tested in order, so the distinct-character test wins over length. Example:
    // twenty 'a' followed by 'A1' is 22 characters with three classes, but only 3 distinct
    // characters, so it is Weak.
    return when {
        passphrase.toSet().size < 6 -> EncryptedBackupPassphraseStrength.Weak
        (length >= 20 && kinds >= 2) || (length >= 16 && kinds >= 3) -> EncryptedBackupPassphraseStrength.Strong
        // Examples: 18 lowercase letters only is Fair by length alone, and 12 characters with
        // three classes is Fair; 12 lowercase letters only falls through to Weak.
        length >= 16 || kinds >= 3 -> EncryptedBackupPassphraseStrength.Fair
        else -> EncryptedBackupPassphraseStrength.Weak
    }
}

/** Hands the nsec to the system share sheet under [title]. */
internal fun shareSecretKey(context: Context, title: String, nsec: String) {
    // The key travels as plain EXTRA_TEXT, so whichever app the user picks receives the nsec
    // string itself.
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, nsec)
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the Context is not an Activity.
    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Identity: share the secret key (nsec), and create an encrypted backup of it under a passphrase
 * that must be typed twice and pass the strength rule.
 */
@Composable
internal fun IdentitySettingsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource can't be called inside the click lambda;
    // the coroutine uses this captured string.
    val shareTitle = stringResource(R.string.share_secret_key)
    SettingsDetailScaffold(R.string.identity_and_keys, onBack) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState())) {
            SectionCard(title = stringResource(R.string.secret_key_backup)) {
                Text(
                    stringResource(R.string.secret_key_backup_help),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The share runs in a scope tied to this screen's composition, so leaving the
                // screen cancels it if it is still running.
                OutlinedButton(onClick = { scope.launch { shareActiveAccountNsec(appState, context, shareTitle) } }) {
                    Text(stringResource(R.string.export_nsec))
                }
            }
            EncryptedBackupSection(appState)
        }
    }
}

/**
 * Owns the backup form; the passphrase, confirmation, result and busy flag are passed to
 * exportEncryptedBackup as MutableState holders, not as values.
 */
@Composable
private fun EncryptedBackupSection(appState: WhiteNoiseAppState) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Plain remember, so typed passphrases and the shown backup are lost when the screen leaves
    // composition or the activity is recreated.
    val passphrase = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val backup = remember { mutableStateOf("") }
    // Set to true on the click before the coroutine starts, which disables the button against a
    // second tap; nothing in this section sets it back to false.
    val busy = remember { mutableStateOf(false) }
    // Recomputed on each recomposition, so the rating follows every keystroke.
    val strength = encryptedBackupPassphraseStrength(passphrase.value)
    // An empty confirmation shows no mismatch text, yet the button stays disabled because it still
    // differs from a non-empty passphrase.
    val mismatch = confirmation.value.isNotEmpty() && confirmation.value != passphrase.value
    SectionCard(title = stringResource(R.string.encrypted_backup_title)) {
        Text(
            stringResource(R.string.encrypted_backup_explainer),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        PassphraseField(passphrase, R.string.encrypted_backup_passphrase_label)
        Text(
            stringResource(R.string.encrypted_backup_minimum_hint, ENCRYPTED_BACKUP_MIN_PASSPHRASE_LENGTH),
            style = MaterialTheme.typography.bodySmall,
        )
        // The rating appears only once typing starts; an empty field would otherwise show as
        // TooShort.
        if (passphrase.value.isNotEmpty()) {
            val labelRes = when (strength) {
                EncryptedBackupPassphraseStrength.TooShort -> R.string.encrypted_backup_strength_too_short
                EncryptedBackupPassphraseStrength.Weak -> R.string.encrypted_backup_strength_weak
                EncryptedBackupPassphraseStrength.Fair -> R.string.encrypted_backup_strength_fair
                EncryptedBackupPassphraseStrength.Strong -> R.string.encrypted_backup_strength_strong
            }
            // TooShort and Weak share the error colour, but only TooShort blocks the button; a
            // Weak passphrase may still be used.
            val weak = strength == EncryptedBackupPassphraseStrength.TooShort || strength == EncryptedBackupPassphraseStrength.Weak
            Text(
                stringResource(labelRes),
                color = if (weak) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            if (strength == EncryptedBackupPassphraseStrength.TooShort) {
                Text(stringResource(R.string.encrypted_backup_short_warning), style = MaterialTheme.typography.bodySmall)
            }
        }
        PassphraseField(confirmation, R.string.encrypted_backup_confirm_label)
        if (mismatch) {
            Text(stringResource(R.string.encrypted_backup_mismatch), color = MaterialTheme.colorScheme.error)
        }
        // Enabled when not busy, not TooShort, and with a confirmation exactly equal to the
        // passphrase. Example: 'correcthorse' typed twice (12 characters, 7 distinct, one class)
        // rates Weak but enables it. The passphrase is copied into chosen before launching, so the
        // export uses what was typed at the tap.
        Button(
            enabled = !busy.value && strength != EncryptedBackupPassphraseStrength.TooShort &&
                confirmation.value == passphrase.value,
            onClick = {
                busy.value = true
                val chosen = passphrase.value
                scope.launch { exportEncryptedBackup(appState, chosen, passphrase, confirmation, backup, busy) }
            },
        ) {
            Text(stringResource(R.string.encrypted_backup_create))
        }
        // The result block appears only once a non-empty backup string is held, and shows it in
        // full.
        if (backup.value.isNotEmpty()) {
            Text(stringResource(R.string.encrypted_backup_result_title), style = MaterialTheme.typography.titleSmall)
            Text(backup.value, style = MaterialTheme.typography.bodySmall)
            Text(
                stringResource(R.string.encrypted_backup_result_help),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Copies the current backup string and confirms with a message through
            // appState.present.
            OutlinedButton(onClick = {
                clipboard.setText(AnnotatedString(backup.value))
                appState.present(R.string.copied)
            }) {
                Text(stringResource(R.string.copy))
            }
        }
    }
}

/**
 * Used for both fields: edits write straight into the given holder, and input is masked with a
 * password transformation and a password keyboard.
 */
@Composable
private fun PassphraseField(state: MutableState<String>, labelRes: Int) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(labelRes)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}
