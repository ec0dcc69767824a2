/*
 * Drives the conversation screen end to end under Robolectric: each test enters the "Pair" chat
 * through PairChatFixture (invited, open), acts on the composed UI through semantics actions,
 * clicks and raw pointer events, then polls with app.waitUntil until the screen or the core shows
 * the result. The private helpers build on each other: chat enters and waits for the first
 * message, send types and taps send, and longPress finds the row under a given text and fires its
 * long-click action, which menuAction then uses. Checks against the core read records, chatList
 * and groupDetails through appState.marmotIo, as me or as the other account, so a test sees what
 * the other member actually received.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.TransferableContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.ClipMetadata
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.RecentEmojiPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The conversation screen, from MainActivity: I sign up, a second local account (driven on the stand-in core)
 * invites me and writes, and I open the chat from the chat list and join it.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest : PairChatFixture() {
    /** The usual way in: invited to "Pair" where the other said "hello" (and [more]), opened and joined. */
    private fun chat(vararg more: String) {
        invited("hello", *more)
        open()
        // Waiting for the incoming text ensures the timeline has loaded before any test acts on
        // rows.
        app.waitUntil("incoming text") { app.shows("hello") }
    }

    private fun send(text: String) {
        app.type(text)
        // Sending is asynchronous; every caller waits afterwards on the screen or on the core.
        click(app.string(R.string.send))
    }

    /** Waits until the row showing [text] is the core's copy, no longer the send's local placeholder (which has no id to act on). */
    private fun delivered(text: String) = app.waitUntil("$text delivered") {
        // A text counts as delivered only when at least one row has it and every such row has a
        // projected value; the isNotEmpty check keeps an empty timeline from passing vacuously.
        app.appState.conversationController?.timeline.orEmpty().filter { it.record.plaintext == text }.let { rows ->
            rows.isNotEmpty() && rows.all { it.projected != null }
        }
    }

    /**
     * Reads the core's timeline as the given account, by default in "Pair", so a test can check
     * what the other member received.
     */
    private fun timelineTexts(account: String, group: String = groupIdHex) = records(account, group).map { it.plaintext }

    /**
     * single fails the test if "Pair" is missing from my chat list or listed twice.
     */
    private fun unread() = app.call { app.appState.marmotIo { chatList(me.label, true) } }.single { it.groupIdHex == groupIdHex }.unreadCount

    /** Long-presses the message row showing [text]; returns the row. */
    private fun longPress(text: String): SemanticsNode {
        app.waitUntil("row $text") { app.shows(text) }
        val label = app.string(R.string.message_actions)
        // Several rows carry the message_actions long-click; the one whose bounds contain the
        // center of the node showing the text is taken, and the first wins where rows overlap.
        val row = app.nodes().filter { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == label }
            .first { r -> r.boundsInRoot.contains(app.find(text)!!.boundsInRoot.center) }
        // Invoking the semantics action directly opens the menu without a timed press gesture.
        row.config[SemanticsActions.OnLongClick].action!!.invoke()
        // The reply entry is the sign that the menu has opened.
        app.waitUntil("menu") { app.shows(R.string.reply) }
        return row
    }

    /** Opens the long-press menu of the row showing [text] and picks [action]. */
    private fun menuAction(text: String, action: Int) {
        longPress(text)
        // The requested entry is waited for separately because it need not be on screen as soon as
        // reply is.
        app.waitUntil("menu") { app.shows(action) }
        click(app.string(action))
    }

    /** Picks [item] from the top bar's menu. */
    private fun topMenu(item: Int) {
        click(app.string(R.string.open_quick_actions))
        click(app.string(item))
    }

    @Test fun joiningAnInviteOpensTheComposerAndMarksTheChatRead() {
        invited("hello")
        assertTrue(unread() > 0uL)
        open()
        // open joins the invite, so the group is no longer waiting for my confirmation.
        assertTrue(!app.appState.conversationController!!.group.pendingConfirmation)
        // Marking read happens after the screen opens, so the unread count is polled until it
        // drops to zero.
        app.waitUntil("read") { unread() == 0uL }

        // A member who is not the sole admin leaves after confirming, and the screen closes.
        topMenu(R.string.leave_chat)
        // clickLast picks the dialog's confirm button when the label appears more than once.
        clickLast(app.string(R.string.leave))
        app.waitUntil("left") { app.shows(R.string.new_chat) }
    }

    @Test fun resumingTheActivityMidReplyFocusesTheComposer() {
        chat()
        menuAction("hello", R.string.reply)
        // The composer is taken as the only node with SetText; single fails if another text field
        // is present.
        fun composerFocused() = app.nodes().single { it.config.getOrNull(SemanticsActions.SetText) != null }.config.getOrNull(SemanticsProperties.Focused) == true
        assertTrue(!composerFocused())
        // A pause and resume run through the activity lifecycle; with a reply pending, focus must
        // return to the composer after resume.
        app.controller.pause().resume()
        app.waitUntil("composer focused on resume") { composerFocused() }
    }

    @Test fun sendsTypedTextAndAReplyQuotingTheIncomingMessage() {
        chat()
        send("hi there")
        app.waitUntil("sent to the other member") { "hi there" in timelineTexts(other.label) }
        app.waitUntil("own bubble") { app.shows("hi there") }

        menuAction("hello", R.string.reply)
        // The menu's reply sets replyingTo on the controller, which the next send quotes.
        app.waitUntil("reply strip") { app.appState.conversationController?.replyingTo?.plaintext == "hello" }
        send("answer")
        app.waitUntil("reply delivered") { "answer" in timelineTexts(other.label) }
        // The other member's copy carries the quoted original as its replyPreview.
        assertEquals("hello", records(other.label).single { it.plaintext == "answer" }.replyPreview?.plaintext)
        // A completed reply send clears the reply state.
        assertTrue(app.appState.conversationController?.replyingTo == null)
    }

    @Test fun quickReactionFromTheMessageMenuReachesTheCore() {
        chat()
        val row = longPress("hello")
        click("👍")
        app.waitUntil("reaction chip") { app.shows(R.string.view_reactors) }
        val controller = app.appState.conversationController!!
        // One message with exactly one reaction: single fails on any other count.
        assertEquals("👍", controller.reactions.values.single().single().emoji)

        // The full picker adds another emoji.
        row.config[SemanticsActions.OnLongClick].action!!.invoke()
        app.waitUntil("menu") { app.shows(R.string.reply) }
        // The composer has its own emoji button, so the menu's is the last one with that label.
        clickLast(app.string(R.string.open_emoji_picker))
        app.waitUntil("picker") { app.shows("😀") }
        click("😀")
        // Both emojis must sit on the same single message, compared as a set so their order does
        // not matter.
        app.waitUntil("second reaction") { controller.reactions.values.single().map { it.emoji }.toSet() == setOf("👍", "😀") }
    }

    @Test fun mentionPickerInsertsTheMemberToken() {
        chat()
        // The mention picker can only offer members once they have loaded.
        app.waitUntil("members") { app.appState.conversationController?.membersLoaded == true }
        app.type("hey @")
        click(app.string(R.string.mention_picker_member))
        click(app.string(R.string.send))
        // The picked member is inserted as a nostr:npub1 token, which is what the other member
        // receives.
        app.waitUntil("mention delivered") { timelineTexts(other.label).any { it.startsWith("hey nostr:npub1") } }
    }

    @Test fun longMessageCollapsesAndOpensInFullViewWhereItHides() {
        // Forty paragraphs make the message long enough to collapse behind "read more".
        invited((1..40).joinToString("\n\n") { "line $it" })
        open()
        app.scrollTo(R.string.message_read_more)
        click(app.string(R.string.message_read_more))
        app.waitUntil("full view") { app.shows(R.string.back) }
        // Hiding it for me from the full view closes the view and drops the message.
        click(app.string(R.string.delete_for_me))
        app.waitUntil("hidden") { app.appState.conversationController!!.timeline.none { it.record.plaintext.startsWith("line 1") } }
    }

    @Test fun swipingARowRightRepliesAndHoldingItOpensTheMenu() {
        chat()
        val at = app.find("hello")!!.boundsInRoot.center
        app.scene.sendPointerEvent(PointerEventType.Press, at)
        (1..10).forEach { app.scene.sendPointerEvent(PointerEventType.Move, at + Offset(it * 20f, 0f)); app.render() }
        app.scene.sendPointerEvent(PointerEventType.Release, at + Offset(200f, 0f))
        app.waitUntil("reply strip") { app.appState.conversationController?.replyingTo?.plaintext == "hello" }

        // settle lets the swipe finish before the next press starts.
        app.settle()
        app.scene.sendPointerEvent(PointerEventType.Press, at)
        // The pointer stays down: the menu must open from holding alone, with message_info as its
        // sign.
        app.waitUntil("menu") { app.shows(R.string.message_info) }
        app.scene.sendPointerEvent(PointerEventType.Release, at)
    }

    @Test fun quickReactionRowIsSavedDedupedAndReset() {
        val context = app.activity
        // Saving drops duplicates and keeps first-seen order: 🔥, 👍, 🔥 becomes 🔥, 👍.
        assertEquals(listOf("🔥", "👍"), RecentEmojiPreferences.saveQuickReactions(context, listOf("🔥", "👍", "🔥")))
        RecentEmojiPreferences.recordPicked(context, "😀")
        RecentEmojiPreferences.recordPicked(context, "👍")
        // A re-picked emoji moves to the front: after 😀 then 👍 the list is 👍, 😀, and picking 😀
        // again gives 😀, 👍.
        assertEquals(listOf("😀", "👍"), RecentEmojiPreferences.recordPicked(context, "😀"))
        assertEquals(RecentEmojiPreferences.DEFAULT_QUICK_REACTIONS, RecentEmojiPreferences.resetQuickReactions(context))
        // Loading after a reset returns the defaults too, so the reset is stored, not only
        // returned.
        assertEquals(RecentEmojiPreferences.DEFAULT_QUICK_REACTIONS, RecentEmojiPreferences.loadQuickReactions(context))
    }

    @Test fun editingOwnMessageSendsTheNewTextAndKeepsItsHistory() {
        chat()
        send("first take")
        // Editing acts on the core's id, which the local placeholder does not have.
        delivered("first take")
        menuAction("first take", R.string.edit)
        app.waitUntil("edit mode") { app.shows(R.string.editing_message) }
        send("second take")
        app.waitUntil("edited") { app.shows("second take") }
        // The "edited" label opens the history sheet, which lists the original text.
        click(app.string(R.string.edited))
        app.waitUntil("history") { app.shows(R.string.edit_history_original) && app.shows("first take") }
    }

    @Test fun deleteForEveryoneReachesTheOtherMember() {
        chat()
        send("oops")
        delivered("oops")
        // The id is read from my copy; the other member's copy of the same id must then be marked
        // deleted, not removed.
        val id = records(me.label).single { it.plaintext == "oops" }.messageIdHex
        menuAction("oops", R.string.delete_for_everyone)
        app.waitUntil("deleted for the other") { records(other.label).single { it.messageIdHex == id }.deleted }
    }

    @Test fun batchSelectionHidesTheSelectedMessageForMe() {
        chat()
        menuAction("hello", R.string.select)
        app.waitUntil("selection bar") { app.shows(R.string.delete_for_me) }
        click(app.string(R.string.delete_for_me))
        // The first tap is the selection bar's button; the last node with that label is the
        // confirmation.
        clickLast(app.string(R.string.delete_for_me))
        app.waitUntil("hidden") { !app.shows("hello") }
    }

    @Test fun aMessageDeletedForMeStaysHiddenWhenTheChatOpensAgain() {
        chat("platform 4")
        menuAction("platform 4", R.string.delete_for_me)
        app.waitUntil("hidden") { !app.shows("platform 4") }
        // Leaving and reopening reloads the timeline, so the hide must persist beyond the open
        // screen.
        click(app.string(R.string.back_to_chats))
        click("Pair")
        app.waitUntil("reopened") { app.shows("hello") }
        assertFalse(app.shows("platform 4"))
    }

    @Test fun selectedMessagesAreForwardedTogether() {
        invited("hello", "world")
        // Creates a second group with me and the other member and returns its id, the forwarding
        // target.
        val target = app.call { app.appState.marmotIo { createGroup(me.label, "Notes", listOf(other.accountIdHex), null) } }
        app.waitUntil("second row") { app.shows("Notes") }
        open()
        menuAction("hello", R.string.select)
        click("world")
        // The selection bar counts two picked messages with the plural string.
        app.waitUntil("two selected") { app.shows(app.activity.resources.getQuantityString(R.plurals.media_selected_count, 2, 2)) }
        click(app.string(R.string.forward))
        click("Notes")
        clickLast(app.activity.resources.getQuantityString(R.plurals.forward_to_chats_count, 1, 1))
        // containsAll checks both texts reached the target without fixing their order.
        app.waitUntil("forwarded") { timelineTexts(me.label, target).containsAll(listOf("hello", "world")) }
    }

    @Test fun messageInfoShowsTheMessageId() {
        chat()
        val id = records(me.label).single { it.plaintext == "hello" }.messageIdHex
        menuAction("hello", R.string.message_info)
        app.waitUntil("info sheet") { app.shows(id) }
    }

    @Test fun copyTextPutsTheMessageOnTheSystemClipboard() {
        chat()
        menuAction("hello", R.string.copy_text)
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("hello", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test fun scrollingToTheTopPagesInOlderMessages() {
        // 110 messages are more than the first load shows, so older ones remain to be paged in.
        invited(*Array(110) { "m${it + 1}" })
        open()
        app.waitUntil("newest") { app.shows("m110") }
        assertTrue(app.appState.conversationController!!.hasMoreBefore)
        // Each poll scrolls the list to index 0; every page loaded adds older rows above, so
        // scrolling to the top again asks for the next page until m1 appears.
        app.waitUntil("oldest") {
            app.nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
                ?.let { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(0) }
            app.shows("m1")
        }
    }

    @Test fun selectTextPutsTheBubbleInSelectionMode() {
        chat()
        menuAction("hello", R.string.select_text)
        val label = app.string(R.string.message_actions)
        // While selecting, the row offers no menu; the text stays on screen.
        app.waitUntil("selection mode") { app.nodes().none { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == label } }
        assertTrue(app.shows("hello"))
    }

    @Test fun topBarMenuArchivesSetsDisappearingAndKeepsTheSoleAdmin() {
        chat()
        // The other hands me the admin role and steps down: I am the only admin of a group with another member.
        app.call {
            app.appState.marmotIo {
                promoteAdmin(other.label, groupIdHex, me.accountIdHex)
                selfDemoteAdmin(other.label, groupIdHex)
            }
        }
        topMenu(R.string.archive_chat)
        app.waitUntil("archived") { app.call { app.appState.marmotIo { chatList(me.label, true) } }.single { it.groupIdHex == groupIdHex }.archived }
        topMenu(R.string.disappearing_messages)
        click(app.string(R.string.disappearing_1_hour))
        // The one-hour option is stored as 3600 seconds in the group's details.
        app.waitUntil("retention") { app.call { app.appState.marmotIo { groupDetails(me.label, groupIdHex) } }.group.disappearingMessageSecs == 3600uL }
        // Leaving is refused; the conversation stays open.
        topMenu(R.string.leave_chat)
        // Leaving as sole admin is stopped by a dialog asking for a transfer first.
        app.waitUntil("transfer first") { app.shows(R.string.sole_admin_leave_blocked_title) }
        assertTrue(app.appState.conversationController != null && !app.shows(R.string.new_chat))
    }

    @Test fun sharingAUserSendsTheirCard() {
        chat()
        app.waitUntil("members") { app.appState.conversationController?.membersLoaded == true }
        click(app.string(R.string.attach_options))
        click(app.string(R.string.attach_user))
        // The share-user picker lists members by their short npub.
        click(app.appState.shortNpub(other.accountIdHex))
        app.waitUntil("card delivered") { timelineTexts(other.label).any { it.startsWith("nostr:npub1") } }
        app.waitUntil("card shown") { app.shows(R.string.share_user_view) }
    }

    @Test fun pickedPhotoIsSentToTheGroup() {
        val picture = File(app.activity.cacheDir, "cat.png")
        // A real 64 by 48 PNG in the cache gives the picker result a readable file.
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        chat()
        click(app.string(R.string.attach_options))
        click(app.string(R.string.attach_gallery))
        val shadow = shadowOf(app.activity)
        // Answers the gallery intent the screen started, as the system picker would, with the
        // file's URI.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The preview takes a caption before sending.
        app.waitUntil("preview") { app.shows(R.string.add_caption) }
        // Types into the last text field, the preview's caption, not the composer.
        app.type("our cat", app.nodes().count { it.config.getOrNull(SemanticsActions.SetText) != null } - 1)
        // The preview's send button is the last one with that label.
        clickLast(app.string(R.string.send))
        app.waitUntil("caption delivered") { "our cat" in timelineTexts(other.label) }
        app.waitUntil("photo delivered") { records(other.label).any { it.media.any { m -> m.mediaType.startsWith("image/") } } }

        // The photo opens in the viewer, which hands it to the share sheet.
        app.waitUntil("photo bubble") { app.shows("cat.png") }
        click("cat.png")
        click(app.string(R.string.share))
        // Sharing from the viewer launches a system chooser.
        app.waitUntil("share sheet") { shadowOf(app.activity).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
    }

    @OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
    @Test fun pastedImageIsStagedLikeAPickedOne() {
        val picture = File(app.activity.cacheDir, "cat.png")
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        chat()
        // The host can't paste into the composer: the clip goes to its content receiver as the platform would hand it.
        val field = app.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        // Walks from the composer's layout node up through its parents, collecting modifiers, to
        // find the content receiver by class name.
        val receiver = generateSequence(field.layoutInfo) { it.parentInfo }.flatMap { it.getModifierInfo() }.map { it.modifier }
            .first { it.javaClass.simpleName == "ReceiveContentElement" }
        // The listener is read through its public getter by reflection, because the element is not
        // reachable otherwise.
        val listener = receiver.javaClass.getMethod("getReceiveContentListener").invoke(receiver) as ReceiveContentListener
        // The clip pairs the image/png MIME type with the file URI, as a clipboard paste would
        // deliver it.
        val entry = ClipEntry(ClipData(ClipDescription("", arrayOf("image/png")), ClipData.Item(Uri.fromFile(picture))))
        // The constructors of TransferableContent and desktop's ClipMetadata are Compose's own; 2 is Source.Clipboard.
        val metadata = ClipMetadata::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val content = TransferableContent::class.java.declaredConstructors.single { it.parameterCount == 4 }
            .apply { isAccessible = true }.newInstance(entry, metadata, 2, null) as TransferableContent
        app.call { listener.onReceive(content) }
        // A pasted image reaches the same captioned preview as one from the gallery.
        app.waitUntil("preview") { app.shows(R.string.add_caption) && app.shows("cat.png") }
    }

    @Test fun pickedDocumentAndCurrentLocationAreShared() {
        val notes = File(app.activity.cacheDir, "notes.txt").apply { writeText("shopping list") }
        // The permission, a last known GPS fix and an enabled provider let "use current" get a
        // location without prompting.
        shadowOf(app.activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.activity.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.2; longitude = 16.37; time = 1L },
        )
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        chat()

        click(app.string(R.string.attach_options))
        click(app.string(R.string.attach_document))
        val shadow = shadowOf(app.activity)
        // Answers the document picker's intent with the text file's URI.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        app.waitUntil("preview") { app.shows("notes.txt") }
        clickLast(app.string(R.string.send))
        app.waitUntil("document delivered") { records(other.label).any { it.media.any { m -> m.fileName == "notes.txt" } } }

        click(app.string(R.string.attach_options))
        click(app.string(R.string.attach_location))
        click(app.string(R.string.location_use_current))
        click(app.string(R.string.location_send_this))
        // The geo text uses six decimals, so 48.2 and 16.37 are sent as 48.200000 and 16.370000.
        app.waitUntil("location delivered") { "geo:48.200000,16.370000" in timelineTexts(other.label) }
        app.waitUntil("location bubble") { app.shows(R.string.location_open_in_maps) }
    }

    @Test fun forwardSendsTheTextToAnotherChat() {
        invited("hello")
        // "Later" is invited but never joined, so it stays pending.
        invite("Later")
        val target = app.call { app.appState.marmotIo { createGroup(me.label, "Notes", listOf(other.accountIdHex), null) } }
        app.waitUntil("more rows") { app.shows("Notes") && app.shows("Later") }
        open()
        menuAction("hello", R.string.forward)
        // A chat still waiting for my confirmation is not offered.
        assertFalse(app.shows("Later"))
        click("Notes")
        clickLast(app.activity.resources.getQuantityString(R.plurals.forward_to_chats_count, 1, 1))
        app.waitUntil("forwarded") { "hello" in timelineTexts(me.label, target) }
    }
}
