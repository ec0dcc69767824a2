package dev.ipf.whitenoise.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.SecureFlagPolicy
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.notifications.NotificationNavStep
import dev.ipf.whitenoise.android.notifications.NotificationTarget
import dev.ipf.whitenoise.android.notifications.resolveNotificationNav
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatsController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.nextNavAccountRef
import dev.ipf.whitenoise.android.state.shouldResetNavOnAccountChange
import dev.ipf.whitenoise.android.ui.chats.ChatsScreen
import dev.ipf.whitenoise.android.ui.common.LoadingScreen
import dev.ipf.whitenoise.android.ui.common.WindowSecureFlag
import dev.ipf.whitenoise.android.ui.conversation.ConversationScreen
import dev.ipf.whitenoise.android.ui.conversation.ConversationScrollSnapshot
import dev.ipf.whitenoise.android.ui.conversation.conversationScrollKey
import dev.ipf.whitenoise.android.ui.profile.ProfileSheet
import dev.ipf.whitenoise.android.ui.settings.DiagnosticsScreen
import dev.ipf.whitenoise.android.ui.settings.SettingsScreen

/**
 * Only the request id is carried over and increased, for example 3 becomes 4. The focus message
 * and any other fields go back to their defaults.
 */
internal fun nextNotificationConversationOpenContext(
    current: ConversationOpenContext,
): ConversationOpenContext = ConversationOpenContext(
    notificationOpenRequestId = current.notificationOpenRequestId + 1,
)

/**
 * Top-level shell. Owns the section selection and routes into
 * `ConversationScreen` when a chat is open.
 */
@Composable
fun MainShell(
    appState: WhiteNoiseAppState,
    inboundNotificationTarget: NotificationTarget? = null,
    onNotificationTargetHandled: (NotificationTarget) -> Unit = {},
    inboundAppUpdateTap: Int = 0,
    onAppUpdateTapHandled: (Int) -> Unit = {},
) {
    // Section and settings detail are saved by enum name.
    var sectionName by rememberSaveable { mutableStateOf(MainSection.Chats.name) }
    var settingsDetailName by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedChat by remember { mutableStateOf<ChatListItem?>(null) }
    var savedSelectedGroupIdHex by rememberSaveable { mutableStateOf<String?>(null) }
    var hasRestoredSelectedChat by remember { mutableStateOf(false) }
    var selectedChatOpenContext by remember { mutableStateOf(ConversationOpenContext()) }
    var selectedChatJustCreated by remember { mutableStateOf(false) }
    var selectedChatOpenedAsDmHint by remember { mutableStateOf(false) }
    val conversationScrollSnapshots = remember {
        mutableStateMapOf<String, ConversationScrollSnapshot>()
    }
    // Chat list top-row snap state used when returning from a conversation
    // or profile. Reset on account change alongside `selectedChat`.
    var chatListReturnHeadSnap by remember {
        mutableStateOf<ChatListReturnHeadSnapState>(ChatListReturnHeadSnapState.Unarmed)
    }
    // True while a notification tap is being routed; a loading screen is
    // shown instead of the chat list meanwhile.
    var routingNotification by remember { mutableStateOf(false) }
    val activeAccountRef = appState.activeAccountRef
    val runtimeGeneration = appState.runtimeGeneration
    // A new controller is made for each account or runtime generation, so its items never mix
    // accounts. The DisposableEffect below detaches the old one.
    val chatsController = remember(activeAccountRef, runtimeGeneration) {
        ChatsController(appState)
    }
    // An unknown saved name, such as one from a removed enum entry, falls back to Chats instead of
    // crashing the restore.
    val section = runCatching { MainSection.valueOf(sectionName) }.getOrDefault(MainSection.Chats)
    val settingsDetail = settingsDetailName?.let { runCatching { SettingsDetail.valueOf(it) }.getOrNull() }

    /** Returns to a clean Chats surface with no open conversation. */
    fun fallBackToChatList() {
        sectionName = MainSection.Chats.name
        settingsDetailName = null
        chatListReturnHeadSnap = resetChatListReturnHeadSnap()
        selectedChat = null
        selectedChatOpenContext = ConversationOpenContext()
        selectedChatJustCreated = false
        selectedChatOpenedAsDmHint = false
    }

    // Attach the ChatsController to the app state while it is in use.
    DisposableEffect(chatsController) {
        appState.attachChatsController(chatsController)
        onDispose { disposeChatsController(appState, chatsController) }
    }
    LaunchedEffect(chatsController, activeAccountRef, runtimeGeneration) {
        chatsController.bind(appState.activeAccountRef)
    }
    // Keyed on the null-ness of the selection, so switching straight from one chat to another does
    // not toggle list visibility.
    LaunchedEffect(chatsController, selectedChat == null) {
        val listVisible = selectedChat == null
        chatsController.setChatListVisible(listVisible)
        // Only re-arm the return-head snap when the list becomes visible.
        if (listVisible) {
            chatListReturnHeadSnap = onChatListBecameVisible(chatListReturnHeadSnap)
        }
    }

    // Resolve an inbound notification target into an account switch or an
    // opened conversation.
    LaunchedEffect(
        inboundNotificationTarget,
        appState.activeAccountRef,
        appState.runtimeGeneration,
        appState.accounts,
        chatsController,
        chatsController.boundAccountRef,
        chatsController.isLoading,
        chatsController.items,
    ) {
        // A target with no value also clears the spinner. This covers a target that was handled
        // and then cleared by the caller.
        val target = inboundNotificationTarget ?: run {
            // No target: make sure the routing spinner is cleared.
            routingNotification = false
            return@LaunchedEffect
        }
        // Wait until accounts are loaded; the effect keys re-run this once
        // they are.
        if (appState.accounts.isEmpty()) return@LaunchedEffect
        // The list only counts as ready once it is bound to the target's account, not just to the
        // active one. This keeps stale items from a previous account from being matched.
        val chatListReady =
            chatsController.boundAccountRef == target.accountRef && !chatsController.isLoading
        // Archived chats are included, so a notification for an archived conversation still opens
        // rather than reporting it missing.
        val allChats = chatsController.items + chatsController.archivedItems
        val step = resolveNotificationNav(
            target = target,
            knownAccountLabels = appState.accounts.mapTo(LinkedHashSet()) { it.label },
            activeAccountRef = appState.activeAccountRef,
            chatListReady = chatListReady,
            knownGroupIdHexes = allChats.mapTo(LinkedHashSet()) { it.group.groupIdHex },
        )
        when (step) {
            is NotificationNavStep.SwitchAccount -> {
                // Show the routing spinner and drop the current chat surface
                // while the account switch is in flight.
                routingNotification = true
                chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                selectedChat = null
                selectedChatOpenContext = ConversationOpenContext()
                selectedChatJustCreated = false
                selectedChatOpenedAsDmHint = false
                // Selection is cleared before the switch so the previous account's conversation is
                // never shown under the new account. The effect re-runs on the account change and
                // continues routing.
                appState.launchMutation(switchAccountMutation(appState, step))
            }
            NotificationNavStep.AwaitChatList -> {
                // Chat list still loading; the effect re-runs when it is ready.
            }
            is NotificationNavStep.OpenConversation -> {
                sectionName = MainSection.Chats.name
                settingsDetailName = null
                // If the group disappeared between resolution and lookup, nothing opens. The
                // target is still marked handled below, so it is not retried.
                allChats.firstOrNull { it.group.groupIdHex == step.groupIdHex }?.let { chat ->
                    step.readThroughMessageIdHex?.let { messageId ->
                        appState.launchMutation(
                            markReadThroughMutation(appState, target, messageId),
                        )
                    }
                    // Bump the open request id so repeated taps on the same
                    // conversation are seen as new opens; a notification open
                    // is neither a fresh creation nor a DM creation.
                    selectedChatOpenContext = nextNotificationConversationOpenContext(selectedChatOpenContext)
                    selectedChatJustCreated = false
                    selectedChatOpenedAsDmHint = false
                    chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                    selectedChat = chat
                }
                // Clearing the spinner and reporting the target handled happen on every open step.
                // This stops the same target from being resolved again when the effect keys
                // change.
                routingNotification = false
                onNotificationTargetHandled(target)
            }
            NotificationNavStep.MissingAccount -> {
                routingNotification = false
                fallBackToChatList()
                appState.present(R.string.toast_notification_account_unavailable)
                onNotificationTargetHandled(target)
            }
            NotificationNavStep.MissingConversation -> {
                routingNotification = false
                fallBackToChatList()
                appState.present(R.string.toast_notification_conversation_unavailable)
                onNotificationTargetHandled(target)
            }
        }
    }

    // App-update banner request from a notification tap: return to the Chats
    // root and show the banner.
    val phase = appState.phase
    LaunchedEffect(inboundAppUpdateTap, phase) {
        // Only handle the tap once the app is ready; the `phase` key re-runs
        // this when it becomes ready.
        val tap = inboundAppUpdateTap
        // A tap value of 0 means no request. Non-zero values identify a tap and are passed back so
        // the caller can clear exactly that one.
        if (tap != 0 && appState.phase == AppPhase.Ready) {
            sectionName = MainSection.Chats.name
            settingsDetailName = null
            selectedChat = null
            selectedChatOpenContext = ConversationOpenContext()
            selectedChatJustCreated = false
            routingNotification = false
            appState.showAppUpdateBannerFromNotification()
            onAppUpdateTapHandled(tap)
        }
    }

    // Restore the previously-open chat once the chat list is ready for the
    // active account.
    LaunchedEffect(
        chatsController,
        chatsController.boundAccountRef,
        chatsController.isLoading,
        chatsController.items,
    ) {
        // Restoration runs once per composition. The flag is set even when nothing matched, so a
        // later selection is never overridden by the saved id.
        if (hasRestoredSelectedChat) return@LaunchedEffect
        val chatListReady =
            chatsController.boundAccountRef == appState.activeAccountRef && !chatsController.isLoading
        if (!chatListReady) return@LaunchedEffect
        val savedGroupId = savedSelectedGroupIdHex
        if (savedGroupId != null && selectedChat == null) {
            (chatsController.items + chatsController.archivedItems)
                .firstOrNull { it.group.groupIdHex == savedGroupId }
                ?.let {
                    chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                    selectedChatOpenContext = ConversationOpenContext()
                    selectedChatOpenedAsDmHint = false
                    selectedChat = it
                }
        }
        // Any ready pass ends restoration, including one where the saved group is gone or a chat
        // was already open. From here on the saved id follows the live selection.
        hasRestoredSelectedChat = true
    }

    LaunchedEffect(selectedChat?.group?.groupIdHex, hasRestoredSelectedChat) {
        // Until restoration has run, the saved id must not be overwritten with null from the
        // initially empty selection, or the chat to restore would be lost.
        if (hasRestoredSelectedChat) {
            savedSelectedGroupIdHex = selectedChat?.group?.groupIdHex
        }
    }

    // Keyed on the chat id rather than the group id, so this re-runs when a different list item is
    // selected, even one with the same group.
    LaunchedEffect(selectedChat?.id) {
        appState.setActiveConversation(selectedChat?.group?.groupIdHex)
    }

    // Release the app state's shell hooks when the shell leaves composition.
    DisposableEffect(Unit) {
        onDispose { releaseAppState(appState) }
    }

    // Reset deep-navigation state whenever the active account changes so a
    // selected chat of the previous account cannot survive an account switch.
    var previousActiveAccountRef by remember { mutableStateOf(appState.activeAccountRef) }
    LaunchedEffect(activeAccountRef) {
        val current = appState.activeAccountRef
        // The helper decides whether the change counts as a switch. The stored previous ref is
        // updated whether or not a reset happened.
        if (shouldResetNavOnAccountChange(previousActiveAccountRef, current)) {
            selectedChat = null
            selectedChatOpenContext = ConversationOpenContext()
            selectedChatJustCreated = false
            selectedChatOpenedAsDmHint = false
            chatListReturnHeadSnap = resetChatListReturnHeadSnap()
            sectionName = MainSection.Chats.name
            settingsDetailName = null
        }
        // The next value comes from the helper rather than being `current` directly, so how a null
        // or transitional ref is carried over stays with that helper.
        previousActiveAccountRef = nextNavAccountRef(previousActiveAccountRef, current)
    }

    // Open a group from the profile sheet or conversation and clear any
    // presented profile. `justCreated` marks a freshly created group.
    val openGroupFromProfile: (ChatListItem, Boolean) -> Unit = { item, justCreated ->
        chatListReturnHeadSnap = openGroupFromProfileSheet(chatListReturnHeadSnap)
        selectedChatOpenContext = ConversationOpenContext()
        selectedChatJustCreated = justCreated
        // The create-flow signal doubles as the DM hint.
        selectedChatOpenedAsDmHint = justCreated
        selectedChat = item
        appState.clearPresentedProfile()
    }

    // Pending profile sheet, only while no conversation is open.
    if (selectedChat == null) {
        // The profile sheet is composed before the conversation check. Because it sits inside the
        // null check, it never overlays an open conversation.
        val pendingProfileNpub = appState.pendingProfileNpub
        if (pendingProfileNpub != null) {
            ProfileSheet(
                appState = appState,
                targetNpub = pendingProfileNpub,
                onOpenGroup = openGroupFromProfile,
                onChatListDismissHandled = {
                    chatListReturnHeadSnap = dismissChatListProfile(chatListReturnHeadSnap)
                    appState.clearPresentedProfile()
                },
                // On the Chats root the sheet follows the chat screenshot
                // preference; elsewhere it inherits the window policy.
                screenshotPolicy = if (section == MainSection.Chats) {
                    if (appState.allowChatScreenshotsInChats) {
                        SecureFlagPolicy.SecureOff
                    } else {
                        SecureFlagPolicy.SecureOn
                    }
                } else {
                    SecureFlagPolicy.Inherit
                },
            )
        }
    }

    val openChat = selectedChat
    if (openChat != null) {
        // Scroll snapshots are keyed by account and group, so the same group id under two accounts
        // keeps separate positions.
        val conversationScrollKey = conversationScrollKey(
            accountRef = appState.activeAccountRef,
            groupIdHex = openChat.group.groupIdHex,
        )
        ConversationScreen(
            appState = appState,
            chat = openChat,
            onBack = {
                selectedChat = null
                selectedChatOpenContext = ConversationOpenContext()
                selectedChatJustCreated = false
                selectedChatOpenedAsDmHint = false
            },
            initialFocusMessageId = selectedChatOpenContext.focusMessageId,
            notificationOpenRequestId = selectedChatOpenContext.notificationOpenRequestId,
            isJustCreatedThisTap = selectedChatJustCreated,
            openedAsDmHint = selectedChatOpenedAsDmHint,
            onOpenGroup = openGroupFromProfile,
            initialScrollSnapshot = conversationScrollSnapshots[conversationScrollKey],
            onScrollSnapshotChanged = { snapshot ->
                if (snapshot == null) {
                    // A null snapshot drops the entry, so the next open starts with no saved
                    // scroll position.
                    conversationScrollSnapshots.remove(conversationScrollKey)
                } else {
                    conversationScrollSnapshots[conversationScrollKey] = snapshot
                }
            },
        )
        // An open conversation takes over the whole shell. The routing spinner and sections below
        // are not composed.
        return
    }

    // The spinner takes priority over the section screens but yields to an open conversation.
    if (routingNotification) {
        LoadingScreen()
        return
    }

    when (section) {
        MainSection.Chats -> {
            // Secure the window unless chat screenshots are allowed.
            WindowSecureFlag(secure = !appState.allowChatScreenshotsInChats)
            ChatsScreen(
                appState = appState,
                chatsController = chatsController,
                onOpenSettings = {
                    chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                    sectionName = MainSection.Settings.name
                    settingsDetailName = null
                },
                onOpenChat = { item, focusMessageId, justCreated, visibleHeadId ->
                    selectedChatOpenContext = ConversationOpenContext(focusMessageId = focusMessageId)
                    selectedChatJustCreated = justCreated
                    // Same DM hint wiring as `openGroupFromProfile`.
                    selectedChatOpenedAsDmHint = justCreated
                    // Remember the visible head before drilling into the chat.
                    chatListReturnHeadSnap = openGroupFromChatList(
                        current = chatListReturnHeadSnap,
                        visibleHeadId = visibleHeadId,
                    )
                    selectedChat = item
                },
                conversationReturnHead = publishedConversationReturnHead(chatListReturnHeadSnap),
                onChatListReturnHeadSnapChanged = {
                    chatListReturnHeadSnap = onConversationReturnHeadHandled(chatListReturnHeadSnap)
                },
                onOpenProfile = { npub, visibleHeadId ->
                    // Remember the visible head before the profile opens.
                    chatListReturnHeadSnap = presentProfileFromChatList(
                        current = chatListReturnHeadSnap,
                        visibleHeadId = visibleHeadId,
                    )
                    appState.presentProfile(npub)
                },
            )
        }
        MainSection.Settings -> {
            SettingsScreen(
                appState = appState,
                onBack = {
                    sectionName = MainSection.Chats.name
                    settingsDetailName = null
                },
                onOpenDiagnostics = { sectionName = MainSection.Diagnostics.name },
                detail = settingsDetail,
                onNavigateDetail = { settingsDetailName = it?.name },
            )
        }
        MainSection.Diagnostics -> {
            DiagnosticsScreen(
                appState = appState,
                onBack = { sectionName = MainSection.Settings.name },
            )
        }
    }
}
