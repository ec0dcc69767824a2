package dev.ipf.whitenoise.android.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MessageBodyMatch
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatsController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.displayNameResolver
import dev.ipf.whitenoise.android.ui.chats.newchat.NewChatSheet
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.group.SoleAdminDeletePrompt
import dev.ipf.whitenoise.android.ui.theme.Dimens

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Empties the chat selection, which leaves selection mode. */
internal fun clearSelection(selectedChatIds: SnapshotStateSet<String>) {
    selectedChatIds.clear()
}

/** The selection that a long press on chat [id] starts: that chat alone. */
internal fun enterChatListSelection(id: String): Collection<String> = listOf(id)

/** A new selection: [current] with [id] added, or without it when it was already selected. */
internal fun toggleChatListSelection(current: Set<String>, id: String): Collection<String> =
    if (id in current) current - id else current + id

/**
 * The chat at the top of the rows on screen, remembered when the list is left so the return can
 * snap back to it. The archive view is not returned to, so it has no head.
 */
internal fun chatListVisibleHeadId(showArchived: Boolean, visibleItems: List<ChatListItem>): String? =
    if (showArchived) null else visibleItems.firstOrNull()?.id

/**
 * Opens [item] from the list, with the chat at the top of the screen ([visibleItems], the rows on
 * screen) for the return snap.
 * [activateAccount] goes out as the open's fresh-chat flag: list taps, search hits and a reopened
 * direct chat pass false, a chat just made from the new-chat sheet passes true.
 */
internal fun openGroupFromVisibleList(
    showArchived: Boolean,
    visibleItems: List<ChatListItem>,
    onOpenGroup: (ChatListItem, String?, Boolean, String?) -> Unit,
    item: ChatListItem,
    targetMessageIdHex: String?,
    activateAccount: Boolean,
) {
    onOpenGroup(item, targetMessageIdHex, activateAccount, chatListVisibleHeadId(showArchived, visibleItems))
}

/** Presents the profile of [npub], with the chat at the top of the screen for the return snap. */
internal fun presentProfileFromVisibleList(
    showArchived: Boolean,
    visibleItems: List<ChatListItem>,
    onPresentProfile: (String, String) -> Unit,
    npub: String,
) {
    // No chat on screen (or the archive view) has no head; the empty id matches no chat.
    onPresentProfile(npub, chatListVisibleHeadId(showArchived, visibleItems).orEmpty())
}

/** The title a chat row shows: the chat's own title, else (a direct chat) the other member's name. */
internal fun chatRowTitle(appState: WhiteNoiseAppState, item: ChatListItem): String =
    item.title.ifBlank { item.otherMemberAccount?.let(appState.displayNameResolver()).orEmpty() }

/**
 * Chats whose title (or direct-chat partner's name) contains [query], ignoring case; all of them
 * for a blank query.
 */
internal fun filterChatsByTitle(
    items: List<ChatListItem>,
    query: String,
    title: (ChatListItem) -> String,
): List<ChatListItem> {
    val needle = query.trim()
    if (needle.isEmpty()) return items
    return items.filter { title(it).contains(needle, ignoreCase = true) }
}

/**
 * The chat list: the active account's chats (or its archive), search over titles and message
 * bodies, selection mode with bulk archive / restore and mark read, per-row actions (mark read,
 * archive, leave, delete with the sole-admin prompt), the account switcher and the new-chat sheet.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatsScreen(
    appState: WhiteNoiseAppState,
    chatsController: ChatsController,
    onOpenSettings: () -> Unit,
    onOpenChat: (item: ChatListItem, focusMessageId: String?, justCreated: Boolean, visibleHeadId: String?) -> Unit,
    conversationReturnHead: String?,
    onChatListReturnHeadSnapChanged: () -> Unit,
    onOpenProfile: (npub: String, visibleHeadId: String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val copy = rememberMessageTextCopy()
    var showArchived by rememberSaveable { mutableStateOf(false) }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var showNewChat by rememberSaveable { mutableStateOf(false) }
    var accountMenuOpen by remember { mutableStateOf(false) }
    // A new controller comes with each account, so the selection never carries over accounts.
    val selectedChatIds = remember(chatsController) { mutableStateSetOf<String>() }
    var leaveTarget by remember(chatsController) { mutableStateOf<ChatListItem?>(null) }
    var deleteTarget by remember(chatsController) { mutableStateOf<ChatListItem?>(null) }
    var soleAdminPrompt by remember(chatsController) { mutableStateOf<SoleAdminDeletePrompt?>(null) }

    // Reading the revision makes names recompose once profiles arrive.
    appState.profileRevisionForCompose
    val sourceItems = if (showArchived) chatsController.archivedItems else chatsController.items
    val trimmedQuery = if (searchOpen) query.trim() else ""
    val visibleItems = filterChatsByTitle(sourceItems, trimmedQuery) { chatRowTitle(appState, it) }
    val selectionMode = selectedChatIds.isNotEmpty()

    // Message-body search runs after a short pause in typing, over the list being shown.
    var bodyMatches by remember(chatsController) { mutableStateOf<Map<String, MessageBodyMatch>>(emptyMap()) }
    val latestSourceItems by rememberUpdatedState(sourceItems)
    LaunchedEffect(chatsController, trimmedQuery, showArchived) {
        bodyMatches = emptyMap()
        if (trimmedQuery.length < 2) return@LaunchedEffect
        delay(300)
        bodyMatches = chatsController.searchMessageBodies(latestSourceItems, trimmedQuery)
    }
    // A query that is a profile code (npub / nprofile) offers that profile.
    val queryAccountIdHex = remember(trimmedQuery) {
        if (trimmedQuery.startsWith("npub1") || trimmedQuery.startsWith("nprofile1")) {
            appState.accountIdHexForMention(trimmedQuery)
        } else {
            null
        }
    }

    // The chat rows on screen, top first; the top one is remembered when the list is left.
    val onScreenKeys by remember(listState) {
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.map { it.key } }
    }
    val visibleById = visibleItems.associateBy { it.id }
    val onScreenItems = onScreenKeys.mapNotNull { visibleById[it] }
    // Rows above the chats: the archive entry on the main list.
    val showArchivedEntry = !showArchived && trimmedQuery.isEmpty() && chatsController.archivedItems.isNotEmpty()

    // Back from a conversation or profile: scroll to the chat that was at the top of the screen,
    // once the chats are there; then report the snap handled.
    LaunchedEffect(conversationReturnHead, chatsController.isLoading, chatsController.items) {
        val head = conversationReturnHead ?: return@LaunchedEffect
        if (chatsController.isLoading && chatsController.items.isEmpty()) return@LaunchedEffect
        val index = visibleItems.indexOfFirst { it.id == head }
        if (!showArchived && !searchOpen && index >= 0) {
            listState.scrollToItem(index + if (showArchivedEntry) 1 else 0)
        }
        onChatListReturnHeadSnapChanged()
    }

    val openProfile = PresentProfileAction(showArchived, onScreenItems, onOpenProfile)
    BackHandler(enabled = selectionMode || searchOpen || showArchived) {
        when {
            selectionMode -> ClearSelectionAction(selectedChatIds)()
            searchOpen -> {
                searchOpen = false
                query = ""
            }
            else -> showArchived = false
        }
    }

    Scaffold(
        topBar = {
            when {
                selectionMode -> SelectionTopBar(
                    selectedCount = selectedChatIds.size,
                    allSelected = visibleItems.isNotEmpty() && visibleItems.all { it.id in selectedChatIds },
                    showArchived = showArchived,
                    onClear = ClearSelectionAction(selectedChatIds),
                    onSelectAll = { selectedChatIds.addAll(visibleItems.map { it.id }) },
                    onDeselectAll = { selectedChatIds.clear() },
                    onMarkRead = {
                        val selected = sourceItems.filter { it.id in selectedChatIds }
                        selectedChatIds.clear()
                        appState.launchMutation {
                            selected.forEach { markChatAllRead(chatsController, it) }
                        }
                    },
                    onArchiveOrRestore = {
                        val selected = sourceItems.filter { it.id in selectedChatIds }
                        val archive = !showArchived
                        selectedChatIds.clear()
                        appState.launchMutation {
                            archiveOrRestoreChats(selected, archive, appState, context, chatsController)
                        }
                    },
                )
                searchOpen -> TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = {
                            searchOpen = false
                            query = ""
                        }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                        }
                    },
                    title = {
                        TextField(
                            value = query,
                            onValueChange = { query = it },
                            placeholder = { Text(stringResource(R.string.chat_list_search_hint)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    },
                    actions = {
                        if (query.isNotEmpty()) {
                            IconButton(onClick = { query = "" }) {
                                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.chat_list_search_clear))
                            }
                        }
                    },
                )
                showArchived -> TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = { showArchived = false }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                        }
                    },
                    title = { Text(stringResource(R.string.archived)) },
                    actions = {
                        IconButton(onClick = { searchOpen = true }) {
                            Icon(Icons.Default.Search, contentDescription = stringResource(R.string.chat_list_search_open))
                        }
                    },
                )
                else -> TopAppBar(
                    navigationIcon = {
                        Box {
                            AccountSwitcherButton(appState = appState, onClick = { accountMenuOpen = true })
                            AccountSwitcherMenu(
                                appState = appState,
                                expanded = accountMenuOpen,
                                onDismiss = { accountMenuOpen = false },
                                onActivate = { label ->
                                    accountMenuOpen = false
                                    appState.launchMutation { activateAccount(appState, label) }
                                },
                                onOpenOwnProfile = {
                                    accountMenuOpen = false
                                    appState.activeAccount?.let { openProfile(appState.npub(it.accountIdHex)) }
                                },
                            )
                        }
                    },
                    title = { Text(stringResource(R.string.app_name)) },
                    actions = {
                        IconButton(onClick = { searchOpen = true }) {
                            Icon(Icons.Default.Search, contentDescription = stringResource(R.string.chat_list_search_open))
                        }
                        IconButton(onClick = onOpenSettings) {
                            Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
                        }
                    },
                )
            }
        },
        floatingActionButton = {
            if (!selectionMode && !showArchived) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
                ) {
                    if (listState.firstVisibleItemIndex > 0) {
                        SmallFloatingActionButton(onClick = { scope.launch { scrollChatListToTop(listState) } }) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = stringResource(R.string.scroll_to_top))
                        }
                    }
                    FloatingActionButton(onClick = { showNewChat = true }) {
                        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.new_chat))
                    }
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            val searchHits =
                if (trimmedQuery.isEmpty()) {
                    emptyList()
                } else {
                    sourceItems
                        .mapNotNull { item -> bodyMatches[item.id]?.let { item to it } }
                        .sortedByDescending { it.second.timelineAt }
                }
            val showEmpty = visibleItems.isEmpty() && searchHits.isEmpty() && queryAccountIdHex == null && !showArchivedEntry
            when {
                chatsController.isLoading && sourceItems.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                showEmpty -> {
                    Text(
                        text = when {
                            trimmedQuery.isNotEmpty() ->
                                if (trimmedQuery.startsWith("npub1")) {
                                    stringResource(R.string.chat_list_search_invalid_npub)
                                } else {
                                    stringResource(R.string.chat_list_no_results_for, trimmedQuery)
                                }
                            showArchived -> stringResource(R.string.no_archived_chats)
                            else -> stringResource(R.string.no_chats_yet)
                        },
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(Dimens.spaceXl),
                    )
                }
                else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    if (queryAccountIdHex != null) {
                        item(key = "search-profile") {
                            ListItem(
                                headlineContent = { Text(appState.displayName(queryAccountIdHex)) },
                                supportingContent = { Text(stringResource(R.string.chat_list_search_open_profile)) },
                                leadingContent = {
                                    Avatar(
                                        displayName = appState.displayName(queryAccountIdHex),
                                        accountIdHex = queryAccountIdHex,
                                        size = 40.dp,
                                        avatarUrl = appState.avatarUrl(queryAccountIdHex),
                                    )
                                },
                                modifier = Modifier.clickable { openProfile(appState.npub(queryAccountIdHex)) },
                            )
                        }
                    }
                    if (showArchivedEntry) {
                        item(key = "archived-entry") {
                            val count = chatsController.archivedItems.size
                            ListItem(
                                headlineContent = { Text(stringResource(R.string.archived)) },
                                supportingContent = {
                                    Text(pluralStringResource(R.plurals.archived_chats_count, count, count))
                                },
                                leadingContent = { Icon(Icons.Default.Archive, contentDescription = null) },
                                modifier = Modifier.clickable {
                                    selectedChatIds.clear()
                                    showArchived = true
                                },
                            )
                        }
                    }
                    items(visibleItems, key = { it.id }) { item ->
                        ChatRow(
                            appState = appState,
                            item = item,
                            copy = copy,
                            selectionMode = selectionMode,
                            selected = item.id in selectedChatIds,
                            onClick =
                                if (selectionMode) {
                                    ToggleSelectionAction(selectedChatIds, item)
                                } else {
                                    OpenGroupAction(item, null, showArchived, onScreenItems, onOpenChat)
                                },
                            onLongClick =
                                if (selectionMode) {
                                    ToggleSelectionAction(selectedChatIds, item)
                                } else {
                                    EnterSelectionAction(selectedChatIds, item)
                                },
                            onAvatarClick = item.otherMemberAccount?.let { other ->
                                { openProfile(appState.npub(other)) }
                            },
                            onMarkRead = { appState.launchMutation { markChatAllRead(chatsController, item) } },
                            onToggleArchived = {
                                appState.launchMutation {
                                    passThroughFlag(chatsController.setArchived(item.group.groupIdHex, !item.group.archived))
                                }
                            },
                            onLeave = { leaveTarget = item },
                            onDelete = {
                                scope.launch {
                                    // The sole admin of a group with other members hands admin on
                                    // first; everyone else confirms a plain delete.
                                    val candidates = chatsController.soleAdminTransferCandidates(item.group.groupIdHex)
                                    if (candidates != null) {
                                        soleAdminPrompt = SoleAdminDeletePrompt(item, candidates)
                                    } else {
                                        deleteTarget = item
                                    }
                                }
                            },
                        )
                    }
                    if (searchHits.isNotEmpty()) {
                        item(key = "message-hits-header") {
                            Text(
                                text = stringResource(R.string.message),
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
                            )
                        }
                        items(searchHits, key = { "hit-" + it.first.id }) { (item, match) ->
                            ListItem(
                                headlineContent = {
                                    Text(chatRowTitle(appState, item), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                },
                                supportingContent = {
                                    Text(highlightedSnippet(match), maxLines = 2, overflow = TextOverflow.Ellipsis)
                                },
                                modifier = Modifier.clickable(
                                    onClick = OpenGroupAction(item, match, showArchived, onScreenItems, onOpenChat),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    if (showNewChat) {
        NewChatSheet(
            appState = appState,
            chatsController = chatsController,
            onDismiss = { showNewChat = false },
            onOpenChat = { item, justCreated ->
                showNewChat = false
                openGroupFromVisibleList(showArchived, onScreenItems, onOpenChat, item, null, activateAccount = justCreated)
            },
        )
    }

    leaveTarget?.let { item ->
        ConfirmDialog(
            title = stringResource(R.string.confirm_leave_title),
            message = stringResource(R.string.confirm_leave_message),
            confirmLabel = stringResource(R.string.leave),
            onConfirm = {
                leaveTarget = null
                appState.launchMutation { passThroughFlag(chatsController.leaveGroup(item.group.groupIdHex)) }
            },
            onDismiss = { leaveTarget = null },
            destructive = true,
        )
    }

    deleteTarget?.let { item ->
        ConfirmDialog(
            title = stringResource(R.string.delete_group_dialog_title),
            message = stringResource(R.string.delete_group_dialog_message),
            confirmLabel = stringResource(R.string.delete_group_confirm),
            onConfirm = {
                deleteTarget = null
                // A chat the account was removed from is only wiped locally; otherwise it leaves first.
                appState.launchMutation {
                    chatsController.deleteGroupFromChatList(item.group.groupIdHex, leaveFirstHint = !item.removed)
                }
            },
            onDismiss = { deleteTarget = null },
            destructive = true,
        )
    }

    soleAdminPrompt?.let { prompt ->
        SoleAdminDeleteDialog(
            appState = appState,
            prompt = prompt,
            onTransfer = { newAdmin ->
                soleAdminPrompt = null
                appState.launchMutation {
                    chatsController.transferAdminThenDeleteFromChatList(prompt.item.group.groupIdHex, newAdmin)
                }
            },
            onDismiss = { soleAdminPrompt = null },
        )
    }
}

/** The active account's avatar; a tap opens the account switcher. */
@Composable
private fun AccountSwitcherButton(appState: WhiteNoiseAppState, onClick: () -> Unit) {
    val active = appState.activeAccount
    val otherUnread = appState.accounts.any { account ->
        account.label != active?.label && (appState.accountUnreadCounts[account.label] ?: 0) > 0
    }
    val switchLabel = stringResource(R.string.switch_account)
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = switchLabel }) {
        Box {
            if (active != null) {
                Avatar(
                    displayName = appState.displayName(active.accountIdHex),
                    accountIdHex = active.accountIdHex,
                    size = 32.dp,
                    avatarUrl = appState.avatarUrl(active.accountIdHex),
                )
            }
            // Another account has unread messages.
            if (otherUnread) {
                val unreadLabel = stringResource(R.string.account_unread_indicator)
                Badge(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .semantics { contentDescription = unreadLabel },
                )
            }
        }
    }
}

/** Every account on the device, the active one checked; the others switch on tap. */
@Composable
private fun AccountSwitcherMenu(
    appState: WhiteNoiseAppState,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onActivate: (String) -> Unit,
    onOpenOwnProfile: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        Text(
            text = stringResource(R.string.accounts),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
        )
        appState.accounts.forEach { account ->
            val isActive = account.label == appState.activeAccountRef
            val unread = appState.accountUnreadCounts[account.label] ?: 0
            DropdownMenuItem(
                text = { Text(appState.displayName(account.accountIdHex), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingIcon = {
                    Avatar(
                        displayName = appState.displayName(account.accountIdHex),
                        accountIdHex = account.accountIdHex,
                        size = 28.dp,
                        avatarUrl = appState.avatarUrl(account.accountIdHex),
                    )
                },
                trailingIcon = {
                    when {
                        isActive -> Icon(Icons.Default.Check, contentDescription = stringResource(R.string.active_account))
                        unread > 0 -> Badge { Text(unread.toString()) }
                    }
                },
                onClick = { if (isActive) onDismiss() else onActivate(account.label) },
            )
        }
        HorizontalDivider()
        DropdownMenuItem(text = { Text(stringResource(R.string.profile)) }, onClick = onOpenOwnProfile)
        // Adding an account lives on the own profile sheet.
        DropdownMenuItem(text = { Text(stringResource(R.string.add_account)) }, onClick = onOpenOwnProfile)
    }
}

/** Top bar of selection mode: count, select all / none, mark read, archive or restore. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectionTopBar(
    selectedCount: Int,
    allSelected: Boolean,
    showArchived: Boolean,
    onClear: () -> Unit,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
    onMarkRead: () -> Unit,
    onArchiveOrRestore: () -> Unit,
) {
    TopAppBar(
        navigationIcon = {
            IconButton(onClick = onClear) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
            }
        },
        title = { Text(pluralStringResource(R.plurals.chat_list_selected_count, selectedCount, selectedCount)) },
        actions = {
            if (allSelected) {
                IconButton(onClick = onDeselectAll) {
                    Icon(Icons.Default.SelectAll, contentDescription = stringResource(R.string.chat_list_deselect_all))
                }
            } else {
                IconButton(onClick = onSelectAll) {
                    Icon(Icons.Default.SelectAll, contentDescription = stringResource(R.string.chat_list_select_all))
                }
            }
            IconButton(onClick = onMarkRead) {
                Icon(Icons.Default.DoneAll, contentDescription = stringResource(R.string.chat_row_action_mark_read))
            }
            IconButton(onClick = onArchiveOrRestore) {
                if (showArchived) {
                    Icon(Icons.Default.Unarchive, contentDescription = stringResource(R.string.chat_row_action_unarchive))
                } else {
                    Icon(Icons.Default.Archive, contentDescription = stringResource(R.string.chat_row_action_archive))
                }
            }
        },
    )
}

/** The line under a chat's title: a draft, else the last message (with its sender in groups). */
@Composable
private fun chatRowPreview(appState: WhiteNoiseAppState, item: ChatListItem, copy: MessageTextCopy): String? {
    val draft = appState.draftFor(item.group.groupIdHex)?.takeIf { it.isNotBlank() }
    if (draft != null) return stringResource(R.string.chat_row_draft_prefix) + " " + draft
    val latest = item.latest ?: return null
    if (latest.deleted) return stringResource(R.string.message_deleted_preview)
    val body = latest.plaintext.ifBlank { item.mediaPreviewFallback?.text(copy).orEmpty() }
    // Direct chats need no sender name; in groups own messages say "you".
    if (item.otherMemberAccount != null) return body
    val sender =
        if (latest.sender.equals(appState.activeAccount?.accountIdHex, ignoreCase = true)) {
            stringResource(R.string.you)
        } else {
            latest.senderDisplayName?.ifBlank { null } ?: appState.displayName(latest.sender)
        }
    return "$sender: $body"
}

/** One chat: avatar, title, preview, unread badge and the row's action menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatRow(
    appState: WhiteNoiseAppState,
    item: ChatListItem,
    copy: MessageTextCopy,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onAvatarClick: (() -> Unit)?,
    onMarkRead: () -> Unit,
    onToggleArchived: () -> Unit,
    onLeave: () -> Unit,
    onDelete: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val title = chatRowTitle(appState, item)
    val unread = (item.projection?.unreadCount ?: 0uL).toInt()
    val avatarAccount = item.otherMemberAccount
    val preview = chatRowPreview(appState, item, copy)
    val previewContent: (@Composable () -> Unit)? =
        preview?.let { text -> @Composable { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
    ListItem(
        headlineContent = {
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (unread > 0) FontWeight.SemiBold else null,
            )
        },
        supportingContent = previewContent,
        leadingContent = {
            Box(modifier = if (onAvatarClick != null && !selectionMode) Modifier.clickable(onClick = onAvatarClick) else Modifier) {
                Avatar(
                    displayName = title,
                    accountIdHex = avatarAccount ?: item.group.groupIdHex,
                    size = 48.dp,
                    avatarUrl = avatarAccount?.let(appState::avatarUrl) ?: item.group.avatarUrl,
                )
                if (selected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = stringResource(R.string.selected),
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.align(Alignment.BottomEnd),
                    )
                }
            }
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (item.projection?.unreadMention == true) {
                    Text(
                        text = stringResource(R.string.chat_list_mention_badge),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                if (unread > 0) {
                    val unreadLabel = pluralStringResource(R.plurals.unread_messages_count, unread, unread)
                    Badge(modifier = Modifier.semantics { contentDescription = unreadLabel }) { Text(unread.toString()) }
                }
                if (!selectionMode) {
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.chat_actions))
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            if (unread > 0) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.chat_row_action_mark_read)) },
                                    onClick = {
                                        menuOpen = false
                                        onMarkRead()
                                    },
                                )
                            }
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(
                                            if (item.group.archived) R.string.chat_row_action_unarchive else R.string.chat_row_action_archive,
                                        ),
                                    )
                                },
                                onClick = {
                                    menuOpen = false
                                    onToggleArchived()
                                },
                            )
                            // A chat the account already left, or an invite not yet accepted, has
                            // nothing to leave.
                            if (!item.removed && !item.group.pendingConfirmation) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.chat_row_action_leave)) },
                                    onClick = {
                                        menuOpen = false
                                        onLeave()
                                    },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.chat_row_action_delete_group)) },
                                onClick = {
                                    menuOpen = false
                                    onDelete()
                                },
                            )
                        }
                    }
                }
            }
        },
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}

/** A body-search snippet with the hit in bold. */
private fun highlightedSnippet(match: MessageBodyMatch) = buildAnnotatedString {
    val snippet = match.snippet
    val start = snippet.matchStart.coerceIn(0, snippet.text.length)
    val end = snippet.matchEnd.coerceIn(start, snippet.text.length)
    append(snippet.text.substring(0, start))
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(snippet.text.substring(start, end)) }
    append(snippet.text.substring(end))
}

/**
 * Deleting a group while its sole admin: pick the member that takes over admin, then the group is
 * left and deleted locally.
 */
@Composable
private fun SoleAdminDeleteDialog(
    appState: WhiteNoiseAppState,
    prompt: SoleAdminDeletePrompt,
    onTransfer: (AppGroupMemberRecordFfi) -> Unit,
    onDismiss: () -> Unit,
) {
    var chosen by remember(prompt) { mutableStateOf(prompt.candidates.firstOrNull()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.delete_group_dialog_title)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.sole_admin_transfer_hint))
                Text(
                    text = stringResource(R.string.transfer_admin_picker_subtitle),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = Dimens.spaceMd),
                )
                prompt.candidates.forEach { member ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = chosen == member, onClick = { chosen = member }),
                    ) {
                        RadioButton(selected = chosen == member, onClick = { chosen = member })
                        Text(appState.displayName(member.memberIdHex), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { chosen?.let(onTransfer) }, enabled = chosen != null) {
                Text(stringResource(R.string.transfer_admin))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
