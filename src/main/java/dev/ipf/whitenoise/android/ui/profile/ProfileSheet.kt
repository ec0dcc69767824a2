/*
 * Shows a profile, given by npub, as a bottom sheet with one of two bodies. The npub is resolved
 * to an account id; when it matches the active account the sheet offers the QR code, a profile
 * editor, the device's accounts and ways to add one, and for anyone else it offers a direct chat,
 * shared groups and inviting them into groups. Long work (invites, saves, switches, new accounts)
 * goes through appState.launchMutation, while starting a chat runs in the sheet's own scope. A
 * change of active account after the sheet opened closes it, and the avatar opens an AvatarViewer.
 */
package dev.ipf.whitenoise.android.ui.profile

import android.content.Context
import android.util.Log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy

import dev.ipf.marmotkit.UserProfileMetadataFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatsController
import dev.ipf.whitenoise.android.state.DisplayNameReference
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.inviteProfileRef
import dev.ipf.whitenoise.android.state.shortNpubFunction
import dev.ipf.whitenoise.android.state.shortNpubOf
import dev.ipf.whitenoise.android.ui.chats.activateAccount
import dev.ipf.whitenoise.android.ui.chats.newchat.createdChatItem
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.WindowSecureFlag
import dev.ipf.whitenoise.android.ui.onboarding.OnboardingAction
import dev.ipf.whitenoise.android.ui.onboarding.OnboardingImportIdentity
import dev.ipf.whitenoise.android.ui.qr.QrCodeImage
import dev.ipf.whitenoise.android.ui.theme.Dimens
import dev.ipf.whitenoise.android.ui.theme.amoledSheetContainerColor

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Starts importing the identity typed into [identity] as another account; [inFlightAction] shows
 * the import running until it ends, and a refused value leaves its message in [importErrorRes].
 */
internal fun startImport(
    appState: WhiteNoiseAppState,
    inFlightAction: MutableState<OnboardingAction>,
    identity: MutableState<String>,
    importErrorRes: MutableState<Int?>,
    context: Context,
) {
    // Clears the old message and marks the import before launching, the same order as the
    // onboarding screen's import, so the button is disabled at once.
    importErrorRes.value = null
    inFlightAction.value = OnboardingAction.Importing
    // Same import as onboarding: the clipboard is cleared after success, the error kept on failure.
    val importIdentity = OnboardingImportIdentity(appState, identity.value, context, importErrorRes, inFlightAction)
    // The import object is built, and the key read, before the launch, so later edits to the field
    // do not change what is imported.
    appState.launchMutation { importIdentity() }
}

/**
 * Invites [npub] to each group of [groupIdHexes] for the active account, then reports how many
 * invites went out.
 */
internal suspend fun addProfileToGroups(
    appState: WhiteNoiseAppState,
    chatsController: ChatsController?,
    context: Context,
    groupIdHexes: List<String>,
    npub: String,
) {
    // With no active account nothing is attempted and no message is shown.
    val account = appState.activeAccountRef ?: return
    // Counts only successful invites; failures are logged and skipped, so one bad group does not
    // stop the rest.
    var invited = 0
    groupIdHexes.forEach { groupIdHex ->
        try {
            // Each invite runs under that group's commit lock, so it does not overlap other
            // commits on the same group.
            val result = appState.withGroupCommitLock(account, groupIdHex) {
                appState.marmotIo { inviteProfileRef(account, groupIdHex, npub) }
            }
            // The new member shows in the chat list (and in the profile's shared groups) at once.
            chatsController?.applyProfileGroupDetails(account, result.details)
            invited += 1
        } catch (e: CancellationException) {
            // Cancellation is rethrown, which ends the loop and skips the summary message.
            throw e
        } catch (e: Throwable) {
            // Only the exception's class name is logged, not its message.
            Log.w("DMProfileSheet", "invite to group failed: ${e.javaClass.simpleName}")
        }
    }
    when {
        // An empty group list also lands here, since nothing was invited. For 3 groups with 2
        // successes the partial message gets 2 and 3 and is shown as an error; 3 of 3 shows the
        // plain count.
        invited == 0 -> appState.present(R.string.toast_couldnt_add_members, isError = true)
        invited < groupIdHexes.size ->
            appState.present(context.getString(R.string.toast_invites_sent_to_groups_partial, invited, groupIdHexes.size), isError = true)
        else -> appState.present(context.getString(R.string.toast_invites_sent_to_groups, invited))
    }
}

/**
 * A profile as a bottom sheet. Someone else's: open (or start) the direct chat, shared groups,
 * add them to groups. The active account's own: QR code, edit and publish the profile, the
 * accounts on this device (switch) and adding another account. The avatar opens full screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(
    appState: WhiteNoiseAppState,
    targetNpub: String,
    onOpenGroup: (ChatListItem, Boolean) -> Unit,
    onChatListDismissHandled: () -> Unit,
    screenshotPolicy: SecureFlagPolicy,
) {
    // The sheet follows the chat screenshot setting where asked to; Inherit leaves the window be.
    if (screenshotPolicy != SecureFlagPolicy.Inherit) {
        // The secure flag follows the given policy only while the sheet is composed; Inherit
        // leaves the window as it is.
        WindowSecureFlag(secure = screenshotPolicy == SecureFlagPolicy.SecureOn)
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val chatsController = appState.chatsController
    // Null when the npub cannot be resolved; then only the header shows, with the npub as name.
    val accountIdHex = remember(targetNpub) { appState.accountIdHexForMention(targetNpub) }
    val activeAccountIdHex = appState.activeAccount?.accountIdHex
    // Compared case-insensitively, so a hex id differing only in letter case still counts as the
    // active account.
    val isSelf = accountIdHex != null && accountIdHex.equals(activeAccountIdHex, ignoreCase = true)
    var avatarViewerUrl by remember { mutableStateOf<String?>(null) }
    var showQr by remember { mutableStateOf(false) }

    // Asks for the profile again whenever the resolved account changes; nothing is asked for an
    // unresolved npub.
    LaunchedEffect(accountIdHex) {
        accountIdHex?.let(appState::requestProfile)
    }
    // A switch to (or the addition of) another account closes the sheet.
    val openedForAccount = remember { appState.activeAccountRef }
    // On the first run the two refs are equal, so the sheet stays open; any later change of active
    // account dismisses it.
    LaunchedEffect(appState.activeAccountRef) {
        if (appState.activeAccountRef != openedForAccount) onChatListDismissHandled()
    }

    // Reading this value subscribes the sheet to profile updates, so the name and avatar below are
    // read again when profiles change.
    appState.profileRevisionForCompose
    // Falls back to the raw npub when the id is not resolved or has no name.
    val name = accountIdHex?.let(DisplayNameReference(appState)) ?: targetNpub
    val avatarUrl = accountIdHex?.let(appState::avatarUrl)

    ModalBottomSheet(
        onDismissRequest = onChatListDismissHandled,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = amoledSheetContainerColor(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
            verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spaceLg)) {
                val viewPicture = stringResource(R.string.profile_view_picture)
                // The avatar opens the viewer only when a picture url is known; without one it is
                // plain.
                Column(
                    modifier = if (avatarUrl != null) {
                        Modifier.clickable(onClickLabel = viewPicture) { avatarViewerUrl = avatarUrl }
                    } else {
                        Modifier
                    },
                ) {
                    Avatar(
                        displayName = name,
                        accountIdHex = accountIdHex ?: targetNpub,
                        size = 72.dp,
                        avatarUrl = avatarUrl,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(name, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shows the short form when the id is resolved, else the full npub; the
                        // copy button always copies the full npub.
                        Text(
                            text = accountIdHex?.let(appState.shortNpubFunction()) ?: targetNpub,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        IconButton(onClick = {
                            clipboard.setText(AnnotatedString(targetNpub))
                            appState.present(R.string.toast_copied_npub)
                        }) {
                            Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.copy))
                        }
                    }
                }
            }

            // Three cases: own profile, someone else's resolved profile, or an unresolved npub
            // with no body below the header.
            if (isSelf) {
                OwnProfileContent(
                    appState = appState,
                    accountIdHex = accountIdHex,
                    onShowQr = { showQr = true },
                )
            } else if (accountIdHex != null) {
                OtherProfileContent(
                    appState = appState,
                    chatsController = chatsController,
                    accountIdHex = accountIdHex,
                    targetNpub = targetNpub,
                    activeAccountIdHex = activeAccountIdHex,
                    onOpenGroup = onOpenGroup,
                    onStartChat = {
                        // An existing direct chat is reopened; else one is started and opened.
                        val existing = chatsController?.existingDirectChat(targetNpub)
                        if (existing != null) {
                            // The boolean passed to onOpenGroup is false for an existing chat and
                            // true for one just created.
                            onOpenGroup(existing, false)
                        } else {
                            // Runs in the sheet's scope, so closing the sheet cancels it; if the
                            // start or the new chat's item comes back null, nothing opens.
                            scope.launch {
                                val groupIdHex = appState.startChatWithProfile(targetNpub) ?: return@launch
                                createdChatItem(appState, chatsController, groupIdHex)?.let { onOpenGroup(it, true) }
                            }
                        }
                    },
                    onAddToGroups = { groupIdHexes ->
                        appState.launchMutation {
                            // Runs in the app's scope, so the invites finish and report even if
                            // the sheet closes.
                            addProfileToGroups(appState, chatsController, context, groupIdHexes, targetNpub)
                        }
                    },
                )
            }
        }
    }

    // Only the own-profile body can set showQr, so the code always shows the active account's
    // npub.
    if (showQr) {
        AlertDialog(
            onDismissRequest = { showQr = false },
            title = { Text(stringResource(R.string.my_qr_code)) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    QrCodeImage(content = targetNpub)
                }
            },
            confirmButton = {
                TextButton(onClick = { showQr = false }) { Text(stringResource(R.string.close)) }
            },
        )
    }

    // The viewer shows the url captured when the avatar was tapped and clears it on close.
    avatarViewerUrl?.let { url ->
        AvatarViewer(url = url, onDismiss = { avatarViewerUrl = null })
    }
}

/** Someone else's profile: start or open the direct chat, shared groups, add to groups. */
@Composable
private fun OtherProfileContent(
    appState: WhiteNoiseAppState,
    chatsController: ChatsController?,
    accountIdHex: String,
    targetNpub: String,
    activeAccountIdHex: String?,
    onOpenGroup: (ChatListItem, Boolean) -> Unit,
    onStartChat: () -> Unit,
    onAddToGroups: (List<String>) -> Unit,
) {
    // Opening or starting the chat is decided by the caller's onStartChat.
    Button(onClick = onStartChat, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.start_chat))
    }
    // Read from the chat list, so they follow its updates.
    val itemsVersion = chatsController?.items
    val sharedGroups = remember(itemsVersion, accountIdHex, activeAccountIdHex) {
        chatsController?.sharedGroupsWith(accountIdHex, activeAccountIdHex).orEmpty()
    }
    val addableGroups = remember(itemsVersion, accountIdHex, activeAccountIdHex) {
        chatsController?.profileAddableGroups(accountIdHex, activeAccountIdHex).orEmpty()
    }

    HorizontalDivider()
    Text(stringResource(R.string.profile_shared_groups), style = MaterialTheme.typography.titleSmall)
    // The empty message replaces the list; the section title always shows.
    if (sharedGroups.isEmpty()) {
        Text(
            stringResource(R.string.profile_no_shared_groups),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Tapping a shared group opens it as an existing chat.
    sharedGroups.forEach { item ->
        ListItem(
            headlineContent = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingContent = {
                Avatar(displayName = item.title, accountIdHex = item.group.groupIdHex, size = 40.dp, avatarUrl = item.group.avatarUrl)
            },
            modifier = Modifier.clickable { onOpenGroup(item, false) },
        )
    }

    // The whole add-to-groups section is hidden when no group can take this person.
    if (addableGroups.isNotEmpty()) {
        // Holds group ids; keyed on the person, so choices do not carry over to another profile.
        val chosen = remember(accountIdHex) { mutableStateListOf<String>() }
        var confirming by remember { mutableStateOf(false) }
        HorizontalDivider()
        Text(stringResource(R.string.profile_add_to_groups_title), style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(R.string.profile_add_to_groups_description),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        addableGroups.forEach { item ->
            val id = item.group.groupIdHex
            // Tapping the row or the checkbox flips the same id in the set.
            val toggle = { if (id in chosen) chosen.remove(id) else chosen.add(id) }
            ListItem(
                headlineContent = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingContent = { Checkbox(checked = id in chosen, onCheckedChange = { toggle() }) },
                modifier = Modifier.clickable { toggle() },
            )
        }
        // Nothing is invited directly; the button opens a confirmation first and needs at least
        // one chosen group.
        OutlinedButton(
            onClick = { confirming = true },
            enabled = chosen.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.profile_add_to_groups_confirm_label))
        }
        if (confirming) {
            // The message names the person and the number of chosen groups. On confirm the list is
            // copied before clearing, so the callback gets the choices while the checkboxes reset.
            ConfirmDialog(
                title = stringResource(R.string.profile_add_to_groups_confirm_title),
                message = stringResource(R.string.profile_add_to_groups_confirm_message, appState.displayName(accountIdHex), chosen.size),
                confirmLabel = stringResource(R.string.profile_add_to_groups_confirm_label),
                onConfirm = {
                    confirming = false
                    val groups = chosen.toList()
                    chosen.clear()
                    onAddToGroups(groups)
                },
                onDismiss = { confirming = false },
                destructive = false,
            )
        }
    }
}

/**
 * The active account's own profile: QR code, the profile editor (published on save), the accounts
 * on this device and adding another one. Once another account is active the sheet closes.
 */
@Composable
private fun OwnProfileContent(
    appState: WhiteNoiseAppState,
    accountIdHex: String,
    onShowQr: () -> Unit,
) {
    // Handed to the import action for an added account.
    val context = LocalContext.current
    OutlinedButton(onClick = onShowQr, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.show_my_qr_code))
    }
    Text(
        stringResource(R.string.show_my_qr_code_helper),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Profile editor, filled from the stored profile once it is read.
    HorizontalDivider()
    Text(stringResource(R.string.profile), style = MaterialTheme.typography.titleSmall)
    // The profile as stored, kept so saving can carry its name through unchanged.
    var loaded by remember(accountIdHex) { mutableStateOf<UserProfileMetadataFfi?>(null) }
    var displayName by remember(accountIdHex) { mutableStateOf("") }
    var about by remember(accountIdHex) { mutableStateOf("") }
    var picture by remember(accountIdHex) { mutableStateOf("") }
    var nip05 by remember(accountIdHex) { mutableStateOf("") }
    var lud16 by remember(accountIdHex) { mutableStateOf("") }
    // Stays false until the stored profile is read, keeping Save disabled so empty fields cannot
    // overwrite a profile not yet loaded.
    var ready by remember(accountIdHex) { mutableStateOf(false) }
    // Not keyed on the account, and set before launching the save; Save stays disabled while it is
    // true.
    val busy = remember { mutableStateOf(false) }
    // A failed read is logged and leaves ready false, so the editor stays empty and cannot be
    // saved for this account.
    LaunchedEffect(accountIdHex) {
        val profile =
            try {
                appState.marmotIo { userProfile(accountIdHex) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w("DMProfileSheet", "profile read failed: ${e.javaClass.simpleName}")
                return@LaunchedEffect
            }
        // A null profile still counts as read: the fields start empty and saving is allowed.
        loaded = profile
        ready = true
        // The display name falls back to the plain name when none is set.
        displayName = profile?.displayName ?: profile?.name.orEmpty()
        about = profile?.about.orEmpty()
        picture = profile?.picture.orEmpty()
        nip05 = profile?.nip05.orEmpty()
        lud16 = profile?.lud16.orEmpty()
    }
    ProfileField(displayName, { displayName = it }, R.string.display_name)
    ProfileField(about, { about = it }, R.string.about, singleLine = false)
    ProfileField(picture, { picture = it }, R.string.picture_url)
    ProfileField(nip05, { nip05 = it }, R.string.nip_05)
    ProfileField(lud16, { lud16 = it }, R.string.lightning)
    // Trimmed values are used, so a field holding only spaces is published as absent.
    Button(
        onClick = {
            // Blank fields are published as absent; the profile's own name is kept as it was.
            val metadata = UserProfileMetadataFfi(
                name = loaded?.name,
                displayName = displayName.trim().ifEmpty { null },
                about = about.trim().ifEmpty { null },
                picture = picture.trim().ifEmpty { null },
                nip05 = nip05.trim().ifEmpty { null },
                lud16 = lud16.trim().ifEmpty { null },
            )
            busy.value = true
            appState.launchMutation { saveProfileCoroutine(appState, metadata, busy) }
        },
        enabled = !busy.value && ready,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.save))
    }

    // The accounts on this device; another one becomes active on tap.
    HorizontalDivider()
    Text(stringResource(R.string.accounts), style = MaterialTheme.typography.titleSmall)
    // Each account on the device, with the active one marked and not tappable.
    appState.accounts.forEach { account ->
        val isActive = account.label == appState.activeAccountRef
        ListItem(
            headlineContent = {
                Text(appState.displayName(account.accountIdHex), maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            supportingContent = {
                Text(if (isActive) stringResource(R.string.active_account) else account.accountIdHex.shortNpubOf(appState))
            },
            leadingContent = {
                Avatar(
                    displayName = appState.displayName(account.accountIdHex),
                    accountIdHex = account.accountIdHex,
                    size = 40.dp,
                    avatarUrl = appState.avatarUrl(account.accountIdHex),
                )
            },
            trailingContent = if (isActive) {
                @Composable { Icon(Icons.Default.Check, contentDescription = null) }
            } else {
                null
            },
            modifier = Modifier.clickable(enabled = !isActive) {
                // Switching runs in the app's scope; once the active account changes, the sheet's
                // own effect closes it.
                appState.launchMutation { activateAccount(appState, account.label) }
            },
        )
    }

    // Another account: create, import or sign in with the signer app.
    HorizontalDivider()
    Text(stringResource(R.string.add_account), style = MaterialTheme.typography.titleSmall)
    // This action state is separate from onboarding's and shared by the three add-account buttons,
    // so only one can run at a time.
    val inFlightAction = remember { mutableStateOf(OnboardingAction.Idle) }
    val identity = remember { mutableStateOf("") }
    val importErrorRes = remember { mutableStateOf<Int?>(null) }
    val idle = inFlightAction.value == OnboardingAction.Idle
    // Marks Creating before launching, so all three buttons are disabled at once.
    OutlinedButton(
        onClick = {
            inFlightAction.value = OnboardingAction.Creating
            val createIdentity = AddIdentityCreateIdentity(appState, inFlightAction)
            appState.launchMutation { createIdentity() }
        },
        enabled = idle,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.create_new_identity))
    }
    // Editing clears the message; with no error there is no supporting text at all.
    TextField(
        value = identity.value,
        onValueChange = {
            identity.value = it
            importErrorRes.value = null
        },
        label = { Text(stringResource(R.string.nsec_or_npub)) },
        singleLine = true,
        isError = importErrorRes.value != null,
        supportingText = importErrorRes.value?.let { res -> @Composable { Text(stringResource(res)) } },
        modifier = Modifier.fillMaxWidth(),
    )
    // startImport's pattern through AddIdentityStartImport, built with the live states so it reads
    // the key when tapped; needs idle and a non-blank key.
    OutlinedButton(
        onClick = AddIdentityStartImport(appState, inFlightAction, identity, importErrorRes, context),
        enabled = idle && identity.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.import_existing_identity))
    }
    // The same mark-then-launch order as the create button, for the external signer log-in.
    OutlinedButton(
        onClick = {
            inFlightAction.value = OnboardingAction.AmberLogin
            val loginWithAmber = AddIdentityLoginWithAmber(appState, inFlightAction)
            appState.launchMutation { loginWithAmber() }
        },
        enabled = idle,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.onboarding_login_with_amber))
    }
}

/** One labelled field of the profile editor. */
@Composable
private fun ProfileField(value: String, onValueChange: (String) -> Unit, labelRes: Int, singleLine: Boolean = true) {
    // Single-line unless asked otherwise; only About is multi-line.
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(labelRes)) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
    )
}
