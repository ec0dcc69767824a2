package dev.ipf.whitenoise.android.ui.group

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.MediaUploadAttachmentRequestFfi
import dev.ipf.marmotkit.MediaUploadRequestFfi
import dev.ipf.whitenoise.android.R
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.ui.AppDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/**
 * Group details and shared media of a group of this account, reached from the chat list through
 * the conversation. A second local account is the other side, driven through the core.
 */
@RunWith(RobolectricTestRunner::class)
class GroupDetailsTest {
    private lateinit var app: AppDriver
    private lateinit var other: AccountSummaryFfi
    /**
     * Read on every use, so it is the account active after sign-up; before that the !! fails.
     */
    private val me get() = app.appState.activeAccountRef!!

    @Before fun signUp() {
        app = AppDriver()
        app.click(R.string.onboarding_sign_up)
        // Waits on the app phase rather than on any screen.
        app.waitUntil("account") { app.appState.phase == AppPhase.Ready }
        other = core { createIdentity(emptyList(), emptyList()) }
    }

    @After fun close() = app.close()

    /**
     * Blocks the test thread until the core call returns.
     */
    private fun <T> core(block: suspend Marmot.() -> T): T = runBlocking { app.appState.marmotIo { block() } }

    /** A group "Team" of this account that the other account has joined. */
    private fun teamWithOther(): String = core {
        // The other account accepts at once, so it is a member rather than a pending invitee.
        createGroup(me, "Team", listOf(other.accountIdHex), null).also { acceptGroupInvite(other.label, it) }
    }

    /** Opens the group [name] from the chat list. */
    private fun openConversation(name: String = "Team") {
        app.waitUntil("chat row") { app.shows(name) }
        app.click(name)
        // Member-dependent screens need the list loaded before the test acts.
        app.waitUntil("conversation") { app.appState.conversationController?.membersLoaded == true }
    }

    /** Opens the details of the open conversation from its title. */
    private fun openDetails(name: String = "Team") {
        // Tapping the conversation's title opens its details.
        app.click(name)
        app.waitUntil("details") { app.shows(R.string.members) }
    }

    /** Picks [action] from the menu of the member row showing [name]. */
    private fun memberAction(name: String, action: Int) {
        app.waitUntil("member $name") { app.shows(name) }
        val y = app.find(name)!!.boundsInRoot.center.y
        // Picks the member-actions button whose row lies nearest the name vertically; minBy fails
        // if there is none.
        app.tap(app.findAll(app.string(R.string.member_actions)).minBy { Math.abs(it.boundsInRoot.center.y - y) })
        app.click(action)
    }

    @Test fun invitedAccountJoinsTheGroup() {
        val group = core { createGroup(me, "Team", emptyList(), null) }
        openConversation()
        openDetails()
        app.click(R.string.add_member)
        app.type(app.appState.npub(other.accountIdHex))
        app.click(R.string.invite)
        // The other side accepts the invite it received.
        app.waitUntil("invite") { core { chatList(other.label, true) }.any { it.groupIdHex == group } }
        core { acceptGroupInvite(other.label, group) }
        // Two members: this account and the one that joined.
        app.waitUntil("joined") { app.shows(app.string(R.string.members_count, 2)) && app.shows(app.appState.displayName(other.accountIdHex)) }
    }

    @Test fun promotedMemberBecomesAdmin() {
        val group = teamWithOther()
        openConversation()
        openDetails()
        memberAction(app.appState.displayName(other.accountIdHex), R.string.make_admin)
        // The core's admin list, not the badge, is checked first.
        app.waitUntil("admin") { other.accountIdHex in core { groupDetails(me, group) }.group.admins }
        // The member's row now carries the admin badge.
        val name = app.appState.displayName(other.accountIdHex)
        app.waitUntil("badge") {
            app.nodes().any { node ->
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
                // One node must carry both the member's name and the admin label.
                name in texts && app.string(R.string.admin) in texts
            }
        }
    }

    @Test fun leavingClosesTheGroupForThisAccount() {
        // The other account made the group and invited this one, which joins from the conversation.
        val myId = app.appState.activeAccount!!.accountIdHex
        // The other account creates the group and invites this one, so this account is not its
        // creator.
        val group = core { createGroup(other.label, "Team", listOf(myId), null) }
        openConversation()
        app.click(R.string.join_group)
        // Being able to send is the sign that joining has finished.
        app.waitUntil("joined") { app.appState.conversationController?.canSendMessages == true }
        openDetails()
        app.scrollTo(R.string.leave_group)
        app.click(R.string.leave_group)
        app.click(R.string.leave)
        // A null controller means the conversation has closed.
        app.waitUntil("closed") { app.appState.conversationController == null }
        // Checked from the other account's view: this account is no longer a member.
        assertFalse(core { groupMembers(other.label, group) }.any { it.memberIdHex == myId })
    }

    @Test fun customRetentionIsSetInTheChosenUnit() {
        val group = teamWithOther()
        openConversation()
        openDetails()
        app.scrollTo(R.string.disappearing_messages)
        app.click(R.string.disappearing_messages)
        // Two of the default unit (days), then the unit changed to hours.
        app.type("2")
        app.scrollTo(R.string.disappearing_unit_hours)
        app.click(R.string.disappearing_unit_hours)
        app.click(R.string.disappearing_set)
        app.click(R.string.disappearing_confirm_button)
        // Two hours: 2 × 3600 = 7200 seconds.
        app.waitUntil("retention") { core { groupDetails(me, group) }.group.disappearingMessageSecs == 7_200uL }
        app.waitUntil("row label") { app.shows(app.string(R.string.disappearing_hours_format, 2)) }
    }

    /** The other sends "cat.png" to "Team"; its shared media opens from the details. */
    private fun sharedMediaWithAnImage() {
        val group = teamWithOther()
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        core {
            // The "64x48" dimensions match the bitmap's size.
            val picture = MediaUploadAttachmentRequestFfi("cat.png", "image/png", png.toByteArray(), "64x48", null)
            uploadMedia(other.label, group, MediaUploadRequestFfi(listOf(picture), null, true, null))
        }
        openConversation()
        openDetails()
        app.scrollTo(R.string.shared_media)
        app.click(R.string.shared_media)
        app.waitUntil("image tile") { app.shows("cat.png") }
    }

    @Test fun sharedMediaListsASentImage() {
        sharedMediaWithAnImage()
        assertTrue(app.shows(R.string.shared_media_tab_images))
    }

    @Test fun aShareThatCannotStartSaysSo() {
        sharedMediaWithAnImage()
        // No app takes the share sheet: starting it fails.
        shadowOf(app.activity.application).checkActivities(true)
        app.click("cat.png")
        app.click(R.string.shared_media_share)
        app.waitUntil("error") { ShadowToast.getTextOfLatestToast() == app.string(R.string.media_couldnt_open) }
    }

    @Test fun exportedTranscriptShowsTheTimelineThroughTheFileProvider() {
        val group = teamWithOther()
        core {
            // Sending one text yields one message id.
            val noon = sendText(other.label, group, "see you at noon").messageIds.single()
            editMessage(other.label, group, noon, "see you at one")
            // The deleted text's id comes straight from its send.
            deleteMessage(other.label, group, sendText(other.label, group, "the door code is 1234").messageIds.single())
        }
        openConversation()
        openDetails()
        app.scrollTo(R.string.export_conversation_transcript)
        app.click(R.string.export_conversation_transcript)
        // The share sheet gets a content URI that the receiving app can read the transcript from.
        val chooser = shadowOf(app.activity).nextStartedActivityForResult.intent
        // The chooser wraps the send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading through the content resolver shows the provider serves the file to other apps.
        val text = app.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        // An edited message once, with its latest text; a deleted one as deleted.
        val bodies = text.lines().map { it.substringAfter(": ") }
        assertEquals(1, bodies.count { it == "see you at one" })
        // Neither the pre-edit text nor the deleted message's text may appear.
        assertTrue(app.string(R.string.message_deleted) in bodies && bodies.none { "noon" in it || "1234" in it })
    }
}
