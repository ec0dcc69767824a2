/*
 * Shows a bottom sheet for starting a direct chat or creating a group, with helpers that resolve a
 * typed reference, create the group and build the chat-list item to open. Text in the recipient
 * field goes through resolveRecipient on each change. In the message step, the resulting candidate
 * opens an existing direct chat or starts a new one. In the group step, candidates gather in
 * selectedMembers until saveGroup passes them to createGroupWithRecipients. Both paths end in
 * createdChatItem and onOpenChat, and one shared saving flag stops a second launch until the
 * running coroutine finishes.
 */
package dev.ipf.whitenoise.android.ui.chats.newchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.RecipientSearch
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatsController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.applyAuthoritativeGroupDetails
import dev.ipf.whitenoise.android.state.groupDetailsFor
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.theme.Dimens
import dev.ipf.whitenoise.android.ui.theme.amoledSheetContainerColor

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** A small heading over one part of the new-chat sheet. */
@Composable
internal fun SectionHeader(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
    )
}

/**
 * The recipient an entered reference (npub, nprofile or hex account id, with or without a
 * "nostr:" prefix) points at; null when it does not parse.
 */
internal fun resolveRecipient(appState: WhiteNoiseAppState, reference: String): RecipientSearch.Candidate? {
    // The prefix is removed after trimming, so surrounding spaces do not hide it; what remains is
    // passed on as it stands.
    val trimmed = reference.trim().removePrefix("nostr:")
    // Blank or whitespace-only input never reaches the app state, so an empty field shows no
    // candidate.
    if (trimmed.isEmpty()) return null
    // accountIdHexForMention does the actual parsing, and its null ends the lookup.
    val accountIdHex = appState.accountIdHexForMention(trimmed) ?: return null
    // The candidate carries both forms: later code sends the npub to the core and compares members
    // by the hex id.
    return RecipientSearch.Candidate(accountIdHex = accountIdHex, npub = appState.npub(accountIdHex))
}

/**
 * Creates a group named [name] (blank for none) with [recipients] for the active account; its id,
 * or null (after a toast) when the core refused.
 */
internal suspend fun createGroupWithRecipients(
    appState: WhiteNoiseAppState,
    name: String,
    recipients: List<RecipientSearch.Candidate>,
): String? {
    // With no active account this returns null without a toast, unlike the failure path below.
    val account = appState.activeAccountRef ?: return null
    return try {
        // A blank name becomes an empty string after trimming, and members are sent as npubs. The
        // success toast runs only once createGroup has returned a value.
        appState.marmotIo { createGroup(account, name.trim(), recipients.map { it.npub }, null) }
            .also { appState.present(R.string.toast_chat_created) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any other failure is reported once here, and the caller's "?: return@launch" then ends
        // the save quietly.
        appState.present(R.string.error_group_create_failed_retry, isError = true)
        null
    }
}

/**
 * The list item of a group just created or joined, to open it: the chat list's row when it has
 * one, else one built from the group's details (fed to the chat list on the way). Null, after a
 * toast, when the details can't be loaded.
 */
internal suspend fun createdChatItem(
    appState: WhiteNoiseAppState,
    chatsController: ChatsController?,
    groupIdHex: String,
): ChatListItem? {
    // This is the fast path: the chat list already has a row for this group, so no details are
    // loaded.
    chatsController?.chatItemForGroup(groupIdHex)?.let { return it }
    val account = appState.activeAccountRef ?: return null
    val details =
        try {
            // The same cancellation rule applies as in createGroupWithRecipients. A thrown error
            // and a null result both fall into the single toast below.
            appState.marmotIo { groupDetailsFor(this, account, groupIdHex) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    if (details == null) {
        appState.present(R.string.error_chat_created_not_loaded, isError = true)
        return null
    }
    // The details are fed to the controller first so the list can gain a row for the group, and
    // the lookup just below is then retried.
    chatsController?.applyProfileGroupDetails(account, details)
    chatsController?.chatItemForGroup(groupIdHex)?.let { return it }
    // This fallback is used only when the controller still has no row, or when there is no
    // controller at all.
    val members = applyAuthoritativeGroupDetails(details).members
    val self = appState.activeAccount?.accountIdHex
    // A chat without a name is a direct chat: the one member that is not this account.
    val other =
        if (details.group.name.isBlank()) {
            // Example: an unnamed group with members [self, B] gives B, and the hex ids are
            // matched without regard to case. With no other member, or two or more, singleOrNull
            // gives null. If self is null, nothing is filtered out, so a match needs exactly one
            // member.
            members.filterNot { it.memberIdHex.equals(self, ignoreCase = true) }.singleOrNull()?.memberIdHex
        } else {
            null
        }
    return ChatListItem(group = details.group, members = members, otherMemberAccount = other)
}

/**
 * New chat / new group: pick one recipient and start (or reopen) a direct chat, or name a group,
 * pick its members and save it. [onOpenChat] gets the chat and whether it was just created.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NewChatSheet(
    appState: WhiteNoiseAppState,
    chatsController: ChatsController,
    onDismiss: () -> Unit,
    onOpenChat: (ChatListItem, Boolean) -> Unit,
) {
    // The scope is tied to this composition, so a save still running when the sheet closes is
    // cancelled.
    val scope = rememberCoroutineScope()
    // The step, the typed text and the group name survive recreation. The selected members, the
    // saving flag and the error below are held by plain remember and start empty again.
    var step by rememberSaveable { mutableStateOf(NewChatStep.NewMessage) }
    var recipientInput by rememberSaveable { mutableStateOf("") }
    var groupName by rememberSaveable { mutableStateOf("") }
    val selectedMembers = remember { mutableStateListOf<RecipientSearch.Candidate>() }
    var saving by remember { mutableStateOf(false) }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    // This is recomputed only when the text changes, so a recomposition does not parse the same
    // reference again.
    val candidate = remember(recipientInput) { resolveRecipient(appState, recipientInput) }
    // This uses the same whitespace rule as resolveRecipient, so text of only spaces counts as
    // empty.
    val inputNotEmpty = recipientInput.isNotBlank()

    // A direct chat: reopen the existing one with this person, else create it.
    fun startDirectChat(recipient: RecipientSearch.Candidate) {
        // A tap made while a create is in flight is ignored.
        if (saving) return
        // Reopening an existing chat needs no coroutine, so saving is never set and the Boolean
        // passed is false.
        chatsController.existingDirectChat(recipient.npub)?.let {
            onOpenChat(it, false)
            return
        }
        // The flag is set before launching so the start button is disabled at once.
        saving = true
        scope.launch {
            try {
                // A null here ends quietly; the finally block still clears the flag.
                val groupIdHex = appState.startChatWithProfile(recipient.npub) ?: return@launch
                createdChatItem(appState, chatsController, groupIdHex)?.let { onOpenChat(it, true) }
            } finally {
                // This runs on success, null, error and cancellation alike, so the buttons are
                // never left disabled.
                saving = false
            }
        }
    }

    fun addMember(recipient: RecipientSearch.Candidate) {
        // Members are deduplicated by hex id, so adding the same person twice keeps one entry.
        if (selectedMembers.none { it.accountIdHex == recipient.accountIdHex }) selectedMembers += recipient
        // Clearing the text also clears the keyed candidate, which removes its row from the list.
        recipientInput = ""
        errorRes = null
    }

    fun saveGroup() {
        if (saving) return
        // Text that fails to parse blocks the save instead of being silently dropped.
        if (inputNotEmpty && candidate == null) {
            errorRes = R.string.error_valid_recipient_reference
            return
        }
        // A recipient still typed in the field counts as picked.
        candidate?.let(::addMember)
        // Example: an empty field and no picked members gives this error, and nothing is launched.
        if (selectedMembers.isEmpty()) {
            errorRes = R.string.error_one_valid_member_reference
            return
        }
        // A copy is taken so that edits to the list while the save runs do not change what is
        // sent.
        val members = selectedMembers.toList()
        saving = true
        scope.launch {
            try {
                // The group name is read as it stands when Save is tapped.
                val groupIdHex = createGroupWithRecipients(appState, groupName, members) ?: return@launch
                createdChatItem(appState, chatsController, groupIdHex)?.let { onOpenChat(it, true) }
            } finally {
                saving = false
            }
        }
    }

    // skipPartiallyExpanded makes the sheet open at full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = amoledSheetContainerColor(),
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item(key = "title") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Going back keeps the picked members and the group name, so returning to the
                    // group step restores them.
                    if (step == NewChatStep.NewGroup) {
                        IconButton(onClick = {
                            step = NewChatStep.NewMessage
                            errorRes = null
                        }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                        }
                    }
                    Text(
                        text = stringResource(if (step == NewChatStep.NewGroup) R.string.new_group else R.string.new_message),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(Dimens.spaceLg),
                    )
                }
            }
            if (step == NewChatStep.NewGroup) {
                item(key = "group-name") {
                    TextField(
                        value = groupName,
                        onValueChange = { groupName = it },
                        label = { Text(stringResource(R.string.name_this_group)) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = Dimens.spaceLg),
                    )
                }
            }
            item(key = "recipient") {
                // Any edit clears the error, and the field shows the error state only while
                // errorRes is set.
                TextField(
                    value = recipientInput,
                    onValueChange = {
                        recipientInput = it
                        errorRes = null
                    },
                    label = { Text(stringResource(R.string.add_recipient)) },
                    placeholder = { Text(stringResource(R.string.search_people_hint)) },
                    singleLine = true,
                    isError = errorRes != null,
                    supportingText = errorRes?.let { res -> @Composable { Text(stringResource(res)) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
                )
            }
            when {
                // The branches are checked in order: a parsed candidate comes first, then unparsed
                // text. The empty hint appears only in the message step, so in the group step an
                // empty field shows nothing here.
                candidate != null -> item(key = "candidate") {
                    ListItem(
                        headlineContent = {
                            Text(appState.displayName(candidate.accountIdHex), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        supportingContent = { Text(appState.shortNpub(candidate.accountIdHex)) },
                        leadingContent = {
                            Avatar(
                                displayName = appState.displayName(candidate.accountIdHex),
                                accountIdHex = candidate.accountIdHex,
                                size = 40.dp,
                                avatarUrl = appState.avatarUrl(candidate.accountIdHex),
                            )
                        },
                        trailingContent = {
                            if (step == NewChatStep.NewGroup) {
                                // In the group step the candidate is added to the members instead
                                // of starting a chat.
                                IconButton(onClick = { addMember(candidate) }) {
                                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_recipient))
                                }
                            } else {
                                // This button is disabled while saving, and startDirectChat also
                                // checks the flag itself.
                                TextButton(onClick = { startDirectChat(candidate) }, enabled = !saving) {
                                    Text(stringResource(R.string.start_chat))
                                }
                            }
                        },
                    )
                }
                inputNotEmpty -> item(key = "unresolved") {
                    Text(
                        text = stringResource(R.string.recipient_preview_unresolved),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
                    )
                }
                step == NewChatStep.NewMessage -> item(key = "empty-hint") {
                    Text(
                        text = stringResource(R.string.recipient_search_empty_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
                    )
                }
            }
            if (step == NewChatStep.NewMessage) {
                item(key = "to-new-group") {
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.new_group)) },
                        leadingContent = { Icon(Icons.Default.Group, contentDescription = null) },
                        modifier = Modifier.clickable {
                            // The person typed so far becomes the group's first member.
                            candidate?.let(::addMember)
                            // addMember has already cleared the field, so the group step opens
                            // with an empty input.
                            step = NewChatStep.NewGroup
                        },
                    )
                }
            } else {
                // The header and the member row appear only once at least one member is picked.
                if (selectedMembers.isNotEmpty()) {
                    item(key = "members-header") {
                        SectionHeader(stringResource(R.string.new_group_invited_members))
                    }
                    item(key = "members") {
                        // The cast in keyAt relies on this list holding only candidates.
                        val members: List<Any?> = selectedMembers.toList()
                        val keyAt = ItemKeyAt({ (it as RecipientSearch.Candidate).accountIdHex }, members)
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSm),
                            modifier = Modifier.padding(horizontal = Dimens.spaceLg),
                        ) {
                            items(
                                count = members.size,
                                key = { index -> keyAt(index) ?: index },
                                contentType = ItemContentTypeAt(NullContentType, members),
                            ) { index ->
                                SelectedMemberItem(
                                    index = index,
                                    items = members,
                                    appState = appState,
                                    onRemove = { removed -> selectedMembers.removeAll { it.accountIdHex == removed.accountIdHex } },
                                )
                            }
                        }
                    }
                }
                // The Save button stays disabled and shows the saving label for as long as a save
                // is in flight.
                item(key = "save") {
                    Button(
                        onClick = ::saveGroup,
                        enabled = !saving,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(Dimens.spaceLg),
                    ) {
                        Text(stringResource(if (saving) R.string.saving_group else R.string.save_group))
                    }
                }
                // This hint is shown in the group step only.
                item(key = "after-create-hint") {
                    Text(
                        text = stringResource(R.string.group_add_members_after_create),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
                    )
                }
            }
        }
    }
}
