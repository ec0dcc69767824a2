/*
 * Draws the settings area. SettingsScreen picks the root list or a single detail screen from the
 * detail value the caller passes in, and it gives every detail screen a callback that sets that
 * value back to null. The root list builds its navigation rows from SettingsRow entries, then adds
 * fixed rows for app update, support, sign-out and sign-out-and-wipe, and ends with a version
 * footer. Sign-out and wipe each go through a confirmation dialog. Confirming sets an in-progress
 * flag on the app state and starts the work through the state's launchMutation. A wipe report
 * stored on the state is shown until it is dismissed.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.WipeReport
import dev.ipf.whitenoise.android.ui.navigation.SettingsDetail
import kotlinx.coroutines.launch

/**
 * Settings: the root list, or the detail screen named by [detail]. Navigation between them is
 * owned by the caller through [onNavigateDetail] (null returns to the root list).
 */
@Composable
fun SettingsScreen(
    appState: WhiteNoiseAppState,
    onBack: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    detail: SettingsDetail?,
    onNavigateDetail: (SettingsDetail?) -> Unit,
) {
    // This handler is registered before the detail handler below. The back dispatcher gives the
    // most recently added enabled handler priority, so on a detail screen the next handler takes
    // system back, and this one acts only on the root list.
    BackHandler(onBack = onBack)
    // System back on a detail screen returns to the root list rather than leaving settings.
    BackHandler(enabled = detail != null) { onNavigateDetail(null) }
    // A single lambda is shared by all detail screens, so every one of them returns to the root
    // list in the same way.
    val backToRoot = { onNavigateDetail(null) }
    // Only one branch is composed at a time. Switching detail removes the previous screen from
    // composition and discards anything it remembered.
    when (detail) {
        null -> SettingsRoot(appState, onBack, onOpenDiagnostics, onNavigateDetail)
        // Appearance is the only detail screen that also receives onNavigateDetail, so it can open
        // another detail itself instead of only returning to the root.
        SettingsDetail.Appearance -> AppearanceSettingsScreen(appState, backToRoot, onNavigateDetail)
        SettingsDetail.ChatBubbleColors -> ChatBubbleColorsScreen(appState, onBack = backToRoot)
        // FontSize and Donate are the only detail screens that are not given appState.
        SettingsDetail.FontSize -> FontSizeSettingsScreen(backToRoot)
        SettingsDetail.Data -> DataSettingsScreen(appState, backToRoot)
        SettingsDetail.Profile -> ProfileSettingsScreen(appState, backToRoot)
        SettingsDetail.Identity -> IdentitySettingsScreen(appState, backToRoot)
        SettingsDetail.Relays -> RelaysScreen(appState, backToRoot)
        SettingsDetail.KeyPackages -> KeyPackagesScreen(appState, backToRoot)
        SettingsDetail.Notifications -> NotificationSettingsScreen(appState, backToRoot)
        SettingsDetail.SecurityPrivacy -> SecurityPrivacySettingsScreen(appState, backToRoot)
        SettingsDetail.Donate -> DonateScreen(backToRoot)
    }
}

/** One row of the settings root list. */
private data class SettingsRow(
    val key: String,
    @param:StringRes val titleRes: Int,
    @param:StringRes val subtitleRes: Int,
    val onClick: () -> Unit,
)

/**
 * The root list. Dialog visibility is kept in local remembered flags. Progress flags and the wipe
 * report are kept on appState, so the rows are disabled while the work runs even after a dialog
 * has closed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsRoot(
    appState: WhiteNoiseAppState,
    onBack: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onNavigateDetail: (SettingsDetail?) -> Unit,
) {
    /**
     * The context is read during composition because the click handler runs outside composition
     * and cannot read LocalContext itself; checkAndHandleAppUpdate receives this captured value.
     */
    val context = LocalContext.current
    /**
     * The scope is tied to this composable, so an update check started by a tap is cancelled if
     * the root list leaves composition.
     */
    val scope = rememberCoroutineScope()
    /**
     * Both flags start false and reset whenever the root leaves composition, for example when a
     * detail screen is opened, so a dialog never reappears on return.
     */
    var signOutSheetOpen by remember { mutableStateOf(false) }
    var wipeConfirmOpen by remember { mutableStateOf(false) }

    // A background check (rate-limited by the state) so the update row shows what is known.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs each time the root list enters composition,
        // including after returning from a detail screen. runCatching discards any failure; the
        // row below reads appUpdateInfo rather than this result.
        runCatching { appState.refreshAppUpdate(false, false) }
    }

    // The detail screens in the order the root lists them; each row opens its detail.
    val detailRows = listOf(
        SettingsRow("profile", R.string.profile, R.string.profile_settings_subtitle) { onNavigateDetail(SettingsDetail.Profile) },
        SettingsRow("appearance", R.string.appearance, R.string.appearance_settings_subtitle) { onNavigateDetail(SettingsDetail.Appearance) },
        SettingsRow("bubbles", R.string.chat_bubble_colors, R.string.chat_bubble_colors_global_subtitle) { onNavigateDetail(SettingsDetail.ChatBubbleColors) },
        SettingsRow("font", R.string.font_size, R.string.font_size_settings_subtitle) { onNavigateDetail(SettingsDetail.FontSize) },
        SettingsRow("notifications", R.string.notifications, R.string.notifications_settings_subtitle) { onNavigateDetail(SettingsDetail.Notifications) },
        SettingsRow("relays", R.string.relays, R.string.relays_settings_subtitle) { onNavigateDetail(SettingsDetail.Relays) },
        SettingsRow("identity", R.string.identity_and_keys, R.string.identity_settings_subtitle) { onNavigateDetail(SettingsDetail.Identity) },
        SettingsRow("key_packages", R.string.key_packages, R.string.key_packages_settings_subtitle) { onNavigateDetail(SettingsDetail.KeyPackages) },
        SettingsRow("security", R.string.security_and_privacy, R.string.security_privacy_settings_subtitle) { onNavigateDetail(SettingsDetail.SecurityPrivacy) },
        SettingsRow("data", R.string.data_and_storage, R.string.data_and_storage_settings_subtitle) { onNavigateDetail(SettingsDetail.Data) },
        SettingsRow("diagnostics", R.string.diagnostics, R.string.diagnostics_settings_subtitle, onOpenDiagnostics),
    )

    /**
     * The top bar's navigation button calls onBack, which leaves settings entirely rather than
     * returning to a detail screen.
     */
    Scaffold(
        topBar = {
            TopAppBar(
                title = SettingsScreenContent.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = SettingsScreenContent.backIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Each row's string key is its LazyColumn key. Keys must be unique across detailRows
            // and must not clash with the fixed item keys below (app_update, support, sign_out,
            // sign_out_and_wipe, version), because the lazy list rejects duplicate keys.
            items(
                count = detailRows.size,
                key = IndexedKey({ (it as SettingsRow).key }, detailRows),
                contentType = IndexedContentType(NoContentType, detailRows),
            ) { index ->
                val row = detailRows[index]
                // The whole row is the click target. The diagnostics row calls the caller's
                // onOpenDiagnostics instead of opening a settings detail.
                ListItem(
                    headlineContent = { Text(stringResource(row.titleRes)) },
                    supportingContent = { Text(stringResource(row.subtitleRes)) },
                    modifier = Modifier.clickable(onClick = row.onClick),
                )
            }
            // App update: the row says what the last check found; a tap checks (when nothing is
            // known yet) and then opens the update or says the app is current.
            item(key = "app_update") {
                val info = appState.appUpdateInfo
                val latest = info.latestVersion
                // A null latestVersion is checked first and means no check result yet, whatever
                // updateAvailable says. A non-null latest with updateAvailable true fills latest
                // into the available text; with updateAvailable false, the current text is shown.
                val status = when {
                    latest == null -> stringResource(R.string.app_update_settings_unknown)
                    info.updateAvailable -> stringResource(R.string.app_update_settings_available, latest)
                    else -> stringResource(R.string.app_update_settings_current)
                }
                ListItem(
                    headlineContent = { Text(stringResource(R.string.app_update_settings_title)) },
                    supportingContent = { Text(status) },
                    modifier = Modifier.clickable {
                        // The handler is launched in the remembered scope because the check
                        // suspends, and it cannot run inside the click callback itself.
                        scope.launch { checkAndHandleAppUpdate(appState, context) }
                    },
                )
            }
            // Support opens the Donate detail through the same navigation callback that the list
            // rows use.
            item(key = "support") {
                ListItem(
                    headlineContent = SettingsScreenContent.supportTitle,
                    supportingContent = SettingsScreenContent.supportSubtitle,
                    modifier = Modifier.clickable { onNavigateDetail(SettingsDetail.Donate) },
                )
            }
            // The row is disabled while signOutInProgress is true. The confirm handler below sets
            // that flag before the sign-out work is launched.
            item(key = "sign_out") {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.sign_out)) },
                    supportingContent = { Text(stringResource(R.string.sign_out_of_this_account)) },
                    modifier = Modifier.clickable(enabled = !appState.signOutInProgress) { signOutSheetOpen = true },
                )
            }
            // Only the title is drawn, in the error colour, with no subtitle. A tap opens the
            // typed-keyword confirmation rather than acting directly.
            item(key = "sign_out_and_wipe") {
                ListItem(
                    headlineContent = {
                        Text(stringResource(R.string.sign_out_and_wipe), color = MaterialTheme.colorScheme.error)
                    },
                    modifier = Modifier.clickable(enabled = !appState.wipeInProgress) { wipeConfirmOpen = true },
                )
            }
            // The version footer is always the last item in the list.
            item(key = "version", content = SettingsScreenContent.versionFooter)
        }
    }

    /**
     * The dialog is composed only while its flag is true. On confirm it first closes itself, then
     * marks the work as running, then hands the work to launchMutation, so the dialog does not
     * stay open during sign-out.
     */
    if (signOutSheetOpen) {
        SignOutDialog(
            onDismiss = { signOutSheetOpen = false },
            onConfirm = { deleteKeyPackages ->
                signOutSheetOpen = false
                // The flag is set before the mutation starts so the row cannot be tapped twice;
                // signOutFromSettings clears it.
                appState.signOutInProgress = true
                appState.launchMutation { signOutFromSettings(appState, deleteKeyPackages) }
            },
        )
    }
    /**
     * The same order as sign-out: close the dialog, set wipeInProgress, then launch signOutAndWipe
     * through launchMutation.
     */
    if (wipeConfirmOpen) {
        SignOutAndWipeDialog(
            onDismiss = { wipeConfirmOpen = false },
            onConfirm = {
                wipeConfirmOpen = false
                appState.wipeInProgress = true
                appState.launchMutation { signOutAndWipe(appState) }
            },
        )
    }
    /**
     * Any report placed on the state shows this dialog until dismissal sets it back to null. The
     * dialog is composed only from the root list, so a report waits while a detail screen is open.
     */
    appState.pendingWipeReport?.let { report ->
        WipeReportDialog(report, onDismiss = { appState.pendingWipeReport = null })
    }
}

/** What signing out changes and keeps; optionally deletes the account's key packages too. */
@Composable
private fun SignOutDialog(onDismiss: () -> Unit, onConfirm: (deleteKeyPackages: Boolean) -> Unit) {
    // The checkbox starts unchecked each time the dialog opens, because the dialog leaves
    // composition when it is closed. The value is read only when confirm is pressed.
    var deleteKeyPackages by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.sign_out_sheet_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.sign_out_sheet_changes_heading), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.sign_out_sheet_changes_body))
                Text(stringResource(R.string.sign_out_sheet_stays_heading), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.sign_out_sheet_stays_body))
                // Only the checkbox toggles the value; the label next to it is plain text and does
                // not respond to taps.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = deleteKeyPackages, onCheckedChange = { deleteKeyPackages = it })
                    Text(stringResource(R.string.sign_out_delete_key_packages_label))
                }
                Text(
                    stringResource(R.string.sign_out_delete_key_packages_help),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(deleteKeyPackages) }) { Text(stringResource(R.string.sign_out)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * Sign out and wipe destroys the account on this device, so it is confirmed by typing a keyword;
 * the wipe button stays disabled until the typed text matches it.
 */
@Composable
private fun SignOutAndWipeDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The keyword is whatever this string resource resolves to for the current locale, so the text
    // the user must type follows the app's language.
    val keyword = stringResource(R.string.sign_out_and_wipe_confirm_keyword)
    // The typed text starts empty each time the dialog opens, so the wipe button always starts
    // disabled.
    var typed by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.sign_out_and_wipe_sheet_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.sign_out_and_wipe_sheet_intro))
                Text(stringResource(R.string.sign_out_and_wipe_sheet_destroyed_heading), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.sign_out_and_wipe_sheet_destroyed_db))
                Text(stringResource(R.string.sign_out_and_wipe_sheet_destroyed_keychain))
                Text(stringResource(R.string.sign_out_and_wipe_sheet_destroyed_relays))
                Text(stringResource(R.string.sign_out_and_wipe_sheet_fresh_start))
                // The keyword is passed as a format argument, so the instruction shows exactly the
                // text that the button check compares against.
                Text(stringResource(R.string.sign_out_and_wipe_confirm_instruction, keyword))
                // The match trims leading and trailing whitespace but is case-sensitive. For a
                // keyword X, typing " X " enables the button, while X with any letter in a
                // different case does not.
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    label = { Text(stringResource(R.string.sign_out_and_wipe_confirm_field_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = typed.trim() == keyword) {
                Text(stringResource(R.string.wipe), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/** The report of a wipe that left something behind. */
@Composable
private fun WipeReportDialog(report: WipeReport, onDismiss: () -> Unit) {
    // Each failed group leave and each failed key package deletion counts as one issue, plus one
    // more if the local wipe did not finish. For example, 2 leave failures, 0 key package failures
    // and an incomplete local wipe give 3.
    val issues = report.groupLeaveFailures + report.keyPackageFailures + if (report.localWipeDone) 0 else 1
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(pluralStringResource(R.plurals.wipe_finished_with_issues, issues, issues)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Successful and failed counts are shown together, even when the failure count is
                // zero.
                Text(stringResource(R.string.wipe_outcome_groups_left, report.groupsLeft, report.groupLeaveFailures))
                Text(stringResource(R.string.wipe_outcome_key_packages_deleted, report.keyPackagesDeleted, report.keyPackageFailures))
                if (report.localWipeDone) {
                    Text(stringResource(R.string.wipe_outcome_local_wipe_done))
                } else {
                    // A null reason becomes empty text, so the format string still receives its
                    // argument.
                    Text(stringResource(R.string.wipe_outcome_local_wipe_incomplete, report.localWipeReason.orEmpty()))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
    )
}

/** Top bar shared by the detail screens: a title and a back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsDetailScaffold(
    @StringRes titleRes: Int,
    onBack: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // The modifier handed to content fills the screen and applies the Scaffold's inner padding.
    // Content must use it, or it draws under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(titleRes)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts. The content
                        // description gives the icon-only button a spoken label.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        content(Modifier.fillMaxSize().padding(padding))
    }
}
