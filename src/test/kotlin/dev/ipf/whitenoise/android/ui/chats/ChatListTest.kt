/*
 * Drives MainActivity's chat list through AppDriver, as a person would. Each test signs up through
 * the app state and has another account, made on the core, invite the signed-up one and send
 * texts. It then clicks, long-presses, types and presses back, waiting until the screen and the
 * core's records agree. JUnit builds a new AppDriver for each test, which starts the activity and
 * waits for core start, and close tears it down after each test.
 */
package dev.ipf.whitenoise.android.ui.chats

import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.AppDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat list of MainShell, from MainActivity over the stand-in core's local network. */
@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    /**
     * Built per test; its init waits until startup leaves Loading.
     */
    private val app = AppDriver()

    @After fun close() = app.close()

    /** Signs up through the app state; the new account is the active one. */
    private fun signUp(): AccountSummaryFfi {
        app.call { app.appState.createIdentity() }
        // The new chat button showing means the chat list is on screen.
        app.waitUntil("chat list") { app.shows(app.string(R.string.new_chat)) }
        return app.appState.activeAccount!!
    }

    /** A second local account, driven on the core directly, invites [me] to [name] and writes [texts]. */
    private fun invitedBy(me: AccountSummaryFfi, name: String, vararg texts: String): String = app.call {
        app.appState.marmotIo {
            val other = createIdentity(emptyList(), emptyList())
            createGroup(other.label, name, listOf(me.accountIdHex), null).also { id -> texts.forEach { sendText(other.label, id, it) } }
        }
    }

    /** Whether [res] shows within the screen (a sheet slides in from below it). */
    private fun onScreen(res: Int) = app.find(res)?.let { it.boundsInRoot.bottom <= app.nodes().first().boundsInRoot.bottom } == true

    /**
     * n is both the plural quantity and the format argument.
     */
    private fun unreadLabel(n: Int) = app.activity.resources.getQuantityString(R.plurals.unread_messages_count, n, n)

    @Test fun chatFromAnotherAccountShowsWithItsUnreadCount() {
        val me = signUp()
        invitedBy(me, "Hikes", "trail at nine", "bring water")
        app.waitUntil("row") { app.shows("Hikes") }
        // Two texts from the other account give an unread count of 2.
        app.waitUntil("badge") { app.shows(unreadLabel(2)) }
    }

    @Test fun bulkArchiveMovesTheChatToArchivedAndRestoreBringsItBack() {
        val me = signUp()
        val groupIdHex = invitedBy(me, "Hikes", "trail at nine")
        app.waitUntil("row") { app.shows("Hikes") }
        // The long-press opens the row's actions, including archive.
        app.longClick("Hikes")
        app.click(R.string.chat_row_action_archive)
        // The row leaves the main list, and an archived-chats entry counting one appears.
        app.waitUntil("archived") { !app.shows("Hikes") && app.shows(app.activity.resources.getQuantityString(R.plurals.archived_chats_count, 1, 1)) }
        // The core's record is archived too, not just hidden in the view.
        assertTrue(app.call { app.appState.marmotIo { chatList(me.label, true) } }.single { it.groupIdHex == groupIdHex }.archived)

        app.click(R.string.archived)
        app.waitUntil("archive view") { app.shows("Hikes") }
        app.longClick("Hikes")
        app.click(R.string.chat_row_action_unarchive)
        // Unarchiving empties the archive view.
        app.waitUntil("restored") { app.shows(app.string(R.string.no_archived_chats)) }
        app.click(R.string.back)
        app.waitUntil("back on the list") { app.shows("Hikes") }
        // Back on the list, the core record is no longer archived.
        assertFalse(app.call { app.appState.marmotIo { chatList(me.label, true) } }.single { it.groupIdHex == groupIdHex }.archived)
    }

    @Test fun newGroupWithARecipientOpensItsConversation() {
        signUp()
        val other = app.call { app.appState.marmotIo { createIdentity(emptyList(), emptyList()) } }
        app.click(R.string.new_chat)
        app.waitUntil("sheet") { onScreen(R.string.new_group) }
        app.click(R.string.new_group)
        app.waitUntil("group step") { app.shows(app.string(R.string.save_group)) }
        // The first editable field takes the group name, the second the recipient's npub.
        app.type("Trip", 0)
        app.type(app.appState.npub(other.accountIdHex), 1)
        app.waitUntil("save") { onScreen(R.string.save_group) }
        app.click(R.string.save_group)
        // Saving opens a conversation controller for the new group.
        app.waitUntil("conversation") { app.appState.conversationController?.group?.name == "Trip" }
        // The recipient has the invite.
        val invited = app.call { app.appState.marmotIo { chatList(other.label, true) } }.single()
        assertEquals("Trip", invited.groupName)
        // The recipient has the invite but has not yet accepted it.
        assertTrue(invited.pendingConfirmation)
    }

    @Test fun switchingAccountChangesTheList() {
        val first = signUp()
        invitedBy(first, "Alpha", "hi")
        app.waitUntil("row") { app.shows("Alpha") }
        // The second account becomes active, with no chats of its own.
        signUp()
        app.waitUntil("empty list") { app.shows(app.string(R.string.no_chats_yet)) }
        // The first account's unread chat marks the switcher.
        app.waitUntil("other account unread") { app.shows(app.string(R.string.account_unread_indicator)) }
        app.click(R.string.switch_account)
        // The switcher lists accounts by display name.
        app.click(app.appState.displayName(first.accountIdHex))
        app.waitUntil("first account's list") { app.shows("Alpha") }
        assertEquals(first.label, app.appState.activeAccountRef)
    }

    @Test fun systemBackClosesTheSearchThenTheConversationAndTheAppStays() {
        val me = signUp()
        invitedBy(me, "Hikes", "bring gloves")
        invitedBy(me, "Climb", "rope")
        app.waitUntil("rows") { app.shows("Hikes") && app.shows("Climb") }
        app.click(R.string.chat_list_search_open)
        app.type("gloves")
        // The search-open button is gone while search is open.
        app.waitUntil("search") { !app.shows(R.string.chat_list_search_open) }
        // The first back closes search only; the activity stays.
        app.activity.onBackPressed()
        app.waitUntil("search closed") { app.shows(R.string.chat_list_search_open) }
        assertFalse(app.activity.isFinishing)

        app.click("Hikes")
        // The join button marks the invited chat's conversation as open.
        app.waitUntil("conversation") { app.shows(R.string.join_group) }
        app.activity.onBackPressed()
        // Back closes the conversation and returns to the full list.
        app.waitUntil("chat list") { app.shows(R.string.new_chat) && app.shows("Climb") }
        assertFalse(app.activity.isFinishing)
    }

    @Test fun systemBackWithNothingOpenFinishesTheActivity() {
        signUp()
        app.activity.onBackPressed()
        // With nothing open to close, back finishes the activity.
        assertTrue(app.activity.isFinishing)
    }
}
