/*
 * Exercises the chat list and conversation controllers against the application's own app state and
 * core. Each test sets up data on the core directly, then waits for the controller's observable
 * state to catch up. setUp waits for startup, fetches the core and creates an identity, so every
 * test starts with an active account. Suspending calls run on a scope bound to the immediate main
 * dispatcher, and waitUntil idles the paused main looper until they finish. Tests call onCleared
 * on their conversation controllers, and tearDown cancels the scope, ending any bind or
 * runConversation coroutines still running.
 */
package dev.ipf.whitenoise.android.state

import android.os.Looper
import java.time.Duration
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The chat list and conversation controllers over the application's app state and its core, with
 * one signed-in account. Controller work runs on the main looper, which the tests idle while waiting.
 */
@RunWith(RobolectricTestRunner::class)
class ControllersTest {
    /**
     * Taken from the Robolectric application, so the tests share the app state its onCreate
     * started instead of building one.
     */
    private val appState = (RuntimeEnvironment.getApplication() as WhiteNoiseApplication).appState
    private lateinit var core: Marmot
    /**
     * SupervisorJob keeps one failing launched coroutine from cancelling the others or the scope;
     * Main.immediate starts a block without dispatching when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Before fun setUp() {
        // Only Loading is excluded: a started state with no account sits in Onboarding, not Ready.
        waitUntil("core start") { appState.phase != AppPhase.Loading }
        core = await { appState.marmot() }
        // The new identity becomes the active account, which account() reads.
        await { appState.createIdentity() }
    }

    @After fun tearDown() {
        scope.cancel()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // A 30-second wall-clock limit; past it, check throws IllegalStateException naming what
        // was awaited.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // Advances the paused main looper clock too, so delayed main-thread work (the chat
            // list's coalesced recompute) runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Lets work on other threads progress between looper idles instead of spinning.
            Thread.sleep(10)
        }
    }

    /**
     * Starts the block on the main scope, idles the looper until the Deferred completes, then
     * unwraps its value.
     */
    private fun <T> await(block: suspend () -> T): T {
        val result: Deferred<T> = scope.async { block() }
        waitUntil("call") { result.isCompleted }
        // The Deferred is already complete, so runBlocking returns at once, rethrowing if the
        // block failed.
        return runBlocking { result.await() }
    }

    /**
     * Throws if no account is active; setUp's createIdentity provides one.
     */
    private fun account() = appState.activeAccount!!

    /**
     * Creates a group with no other members on the core, bypassing the controllers, and reads back
     * its group record, which ConversationController takes.
     */
    private fun soloGroup(name: String) = runBlocking {
        val groupIdHex = core.createGroup(account().label, name, emptyList(), null)
        core.groupDetails(account().label, groupIdHex).group
    }

    @Test fun chatListFollowsGroupsCreatedAfterBind() {
        val chats = ChatsController(appState)
        scope.launch { chats.bind(account().label) }
        // Both conditions mean the initial load is over, so the group made next can only reach
        // items through live updates.
        waitUntil("bound") { !chats.isLoading && chats.boundAccountRef != null }

        val group = soloGroup("Team")

        waitUntil("live row") { chats.items.any { it.id == group.groupIdHex } }
        assertEquals("Team", chats.items.single { it.id == group.groupIdHex }.title)
    }

    /**
     * The signed-in account is the group's only member, so leaving it should remove the chat.
     */
    @Test fun soleMemberLeaveDeletesTheChatLocally() {
        val group = soloGroup("Alone")
        val chats = ChatsController(appState)
        scope.launch { chats.bind(account().label) }
        waitUntil("row") { chats.items.any { it.id == group.groupIdHex } }

        assertTrue(await { chats.leaveGroup(group.groupIdHex) })

        waitUntil("row gone") { chats.items.none { it.id == group.groupIdHex } }
        // Checks the core's own list, not just the controller's items, so the group is gone from
        // storage too.
        assertTrue(core.chatList(account().label, true).none { it.groupIdHex == group.groupIdHex })
    }

    @Test fun bodySearchFindsAnOlderMessageInAChat() {
        val group = soloGroup("Search")
        runBlocking {
            core.sendText(account().label, group.groupIdHex, "the Blue door")
            core.sendText(account().label, group.groupIdHex, "something else")
        }
        val chats = ChatsController(appState)
        scope.launch { chats.bind(account().label) }
        waitUntil("row") { chats.items.any { it.id == group.groupIdHex } }

        // The query is padded and lower case while the message says "Blue", so a match shows the
        // search trims and ignores case; the later "something else" makes the match an older
        // message.
        val matches = await { chats.searchMessageBodies(chats.items, "  blue ") }

        assertEquals(setOf(group.groupIdHex), matches.keys)
    }

    @Test fun markAllReadClearsTheUnreadCount() {
        val other = runBlocking { core.createIdentity(emptyList(), emptyList()) }
        val groupIdHex = runBlocking {
            // The other account is invited, accepts and sends one text, leaving exactly one unread
            // message for ours.
            core.createGroup(account().label, "Pair", listOf(other.accountIdHex), null).also {
                core.acceptGroupInvite(other.label, it)
                core.sendText(other.label, it, "ping")
            }
        }
        val chats = ChatsController(appState)
        scope.launch { chats.bind(account().label) }
        // unreadCount is unsigned, hence the uL literals.
        waitUntil("unread row") { chats.items.any { it.id == groupIdHex && it.projection?.unreadCount == 1uL } }

        assertTrue(await { chats.markAllRead(chats.items.single { it.id == groupIdHex }) })

        waitUntil("read row") { chats.items.single { it.id == groupIdHex }.projection?.unreadCount == 0uL }
    }

    @Test fun olderPagesLoadUntilTheHistoryEnds() {
        val group = soloGroup("History")
        // Sixty messages are more than the first page holds, as the hasMoreBefore assertion
        // checks.
        runBlocking { repeat(60) { core.sendText(account().label, group.groupIdHex, "message $it") } }
        val controller = ConversationController(appState, group)
        scope.launch { controller.runConversation() }
        waitUntil("first page") { controller.timeline.isNotEmpty() }
        assertTrue(controller.hasMoreBefore)

        await { controller.loadOlder() }

        assertTrue(controller.timeline.any { it.projected?.plaintext == "message 0" })
        // The newest message stays last after the older page is added, so the timeline runs oldest
        // to newest.
        assertEquals("message 59", controller.timeline.last().projected?.plaintext)
        controller.onCleared()
    }

    @Test fun openConversationSweepsExpiredDisappearingMessages() {
        val group = soloGroup("Ephemeral")
        runBlocking {
            core.sendText(account().label, group.groupIdHex, "old")
            // A retention of one second, set after "old" was sent.
            core.updateMessageRetention(account().label, group.groupIdHex, 1uL)
        }
        // Timestamps are whole seconds: wait until the message is past its one-second retention.
        Thread.sleep(2_200)
        // The group record is fetched after the retention change, instead of reusing group, so the
        // controller gets the updated one.
        val controller = ConversationController(appState, runBlocking { core.groupDetails(account().label, group.groupIdHex).group })

        scope.launch { controller.runConversation() }

        // The expired message is gone from the core's store, not only from the timeline.
        waitUntil("sweep") { core.messages(account().label, group.groupIdHex, null).none { it.plaintext == "old" } }
        // Requiring a non-empty timeline keeps this from passing before the first page has loaded.
        waitUntil("row gone") { controller.timeline.isNotEmpty() && controller.timeline.none { it.projected?.plaintext == "old" } }
        controller.onCleared()
    }

    /**
     * send shows a local row under LOCAL_MESSAGE_ID_PREFIX first, then swaps it for the core's
     * message.
     */
    @Test fun sentTextReplacesItsLocalRowWithTheCoreMessage() {
        val controller = ConversationController(appState, soloGroup("Notes"))
        scope.launch { controller.runConversation() }
        var accepted = 0

        // The callback counts acceptances; the text is padded to check it is trimmed.
        await { controller.send("  hello  ") { accepted++ } }

        // Both together mean the local row was replaced, not shown next to the core message.
        waitUntil("core row") {
            controller.timeline.any { it.projected?.plaintext == "hello" } &&
                controller.timeline.none { it.id.startsWith(LOCAL_MESSAGE_ID_PREFIX) }
        }
        assertEquals(1, accepted)
        assertEquals(MessageStatus.Sent, controller.timeline.single { it.projected?.plaintext == "hello" }.status)
        controller.onCleared()
    }

    @Test fun aSecondEmojiIsAddedInsteadOfRetractingTheFirst() {
        val controller = ConversationController(appState, soloGroup("Reactions"))
        scope.launch { controller.runConversation() }
        await { controller.send("react to me") {} }
        waitUntil("message") { controller.timeline.any { it.projected?.plaintext == "react to me" } }
        val messageId = controller.timeline.single { it.projected?.plaintext == "react to me" }.id

        await { controller.toggleReaction(messageId, "👍") }
        // Waiting for the first reaction ensures the second toggle sees it and must add rather
        // than retract.
        waitUntil("first reaction") { controller.reactions[messageId].orEmpty().size == 1 }
        await { controller.toggleReaction(messageId, "❤️") }

        waitUntil("second reaction") { controller.reactions[messageId].orEmpty().size == 2 }
        // Both reactions are the account's own, and no composer error was raised.
        assertTrue(controller.reactions.getValue(messageId).all { it.mine })
        assertEquals(null, controller.composerError)
        controller.onCleared()
    }
}
