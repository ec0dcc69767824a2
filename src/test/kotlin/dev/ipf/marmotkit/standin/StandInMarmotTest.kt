/*
 * Runs a StandInMarmot core through whole user flows, with two identities on the same core and
 * data kept under a temporary folder. The first flow goes from group invite to acceptance to a
 * sent text, and checks what the receiver sees in notifications, its timeline projection and its
 * unread count. The second checks that declining an invite removes the receiver from the group and
 * from sending. The third checks that a corrupted nsec is refused without adding an account. Each
 * test builds its own core, and every subscription it opens is destroyed before the flow ends.
 */
package dev.ipf.marmotkit.standin

import android.app.Application
import dev.ipf.marmotkit.MarmotKitException
import dev.ipf.marmotkit.NotificationTriggerFfi
import dev.ipf.marmotkit.SelfMembershipFfi
import dev.ipf.marmotkit.StandInMarmot
import dev.ipf.marmotkit.TimelineSubscriptionUpdateFfi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The behaviours of the stand-in core that the app's jobs rest on. Robolectric supplies the Android
 * cleaner the bindings register objects with; a plain Application keeps these tests off the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandInMarmotTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so every core
     * starts from an empty data directory.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each call builds a new core over the same root, so each test calls it once and keeps both of
     * its identities on that one core.
     */
    private fun core() = StandInMarmot(tmp.root.path, listOf("wss://relay.example"))

    @Test fun messageFromAReachesTimelineAndNotificationsOfB() = runBlocking<Unit> {
        val core = core()
        val a = core.createIdentity(emptyList(), emptyList())
        val b = core.createIdentity(emptyList(), emptyList())
        // The stream is opened before createGroup, so the first item read from it is the invite;
        // the same stream later yields the message notification.
        val notifications = core.subscribeNotifications()
        // B is named here by its npub, while the decline test passes the hex id, so createGroup is
        // exercised with both forms.
        val group = core.createGroup(a.label, "Team", listOf(core.npub(b.accountIdHex)), null)
        // The 20-second bound turns a lost notification into a TimeoutCancellationException
        // instead of a hung test.
        assertEquals(NotificationTriggerFfi.GROUP_INVITE, withTimeout(20_000) { notifications.next() }.trigger)
        core.acceptGroupInvite(b.label, group)
        // B subscribes only after accepting, so the timeline is read from a member's point of
        // view.
        val timeline = core.subscribeTimelineMessages(b.label, group, 20u)

        // single() also asserts that the send produced exactly one message id.
        val sent = core.sendText(a.label, group, "hello B").messageIds.single()

        val note = withTimeout(20_000) { notifications.next() }
        assertEquals(NotificationTriggerFfi.NEW_MESSAGE, note.trigger)
        assertEquals(b.accountIdHex, note.accountIdHex)
        assertEquals("hello B", note.previewText)
        // The cast fails the test if the first timeline update is anything other than a
        // projection.
        val update = withTimeout(20_000) { timeline.nextUpdate() } as TimelineSubscriptionUpdateFfi.Projection
        val record = update.update.update.messages.single()
        assertEquals(sent, record.messageIdHex)
        // The direction is seen from B's side, so A's send appears as received.
        assertEquals("received", record.direction)
        // A message B has not read counts as exactly one unread in B's chat list.
        assertEquals(1UL, core.chatList(b.label, false).single().unreadCount)
        timeline.destroy()
        notifications.destroy()
    }

    @Test fun declinedInviteLeavesBOutOfTheGroup() = runBlocking<Unit> {
        val core = core()
        val a = core.createIdentity(emptyList(), emptyList())
        val b = core.createIdentity(emptyList(), emptyList())
        val group = core.createGroup(a.label, "Team", listOf(b.accountIdHex), null)
        // With the flag true, B's chat list includes the invite still awaiting confirmation; after
        // declining, the same query comes back empty.
        assertTrue(core.chatList(b.label, true).single().pendingConfirmation)

        val result = core.declineGroupInvite(b.label, group)

        assertEquals(SelfMembershipFfi.LEFT, result.group.selfMembership)
        assertFalse(core.groupMembers(a.label, group).any { it.memberIdHex == b.accountIdHex })
        assertTrue(core.chatList(b.label, true).isEmpty())
        // assertThrows takes a plain lambda, so the suspend call is wrapped in its own
        // runBlocking.
        assertThrows(MarmotKitException.MemberNotInGroup::class.java) {
            runBlocking { core.sendText(b.label, group, "still here?") }
        }
    }

    @Test fun badNsecIsRefused() = runBlocking<Unit> {
        val core = core()
        val nsec = core.revealNsec(core.createIdentity(emptyList(), emptyList()).label)
        // One changed character breaks the bech32 checksum.
        val broken = nsec.dropLast(1) + if (nsec.last() == 'q') 'p' else 'q'
        assertThrows(MarmotKitException.InvalidIdentity::class.java) {
            runBlocking { core.login(broken, emptyList(), emptyList()) }
        }
        // Only the identity created above is listed, so a refused login adds no account.
        assertEquals(1, core.listAccounts().size)
    }
}
