package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import dev.ipf.marmotkit.MediaUploadAttachmentRequestFfi
import dev.ipf.marmotkit.MediaUploadRequestFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.audio.VoicePlaybackController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Conversation jobs from MainActivity: I sign up, a second local account invites me to "Pair" and writes,
 * and I open the chat from the chat list (and join it).
 */
@RunWith(RobolectricTestRunner::class)
class ConversationJobsTest : PairChatFixture() {
    /**
     * single throws unless exactly one record carries the text.
     */
    private fun record(account: String, text: String) = records(account).single { it.plaintext == text }

    /** The other account sends one attachment to "Pair". */
    private fun otherSends(fileName: String, mediaType: String) = app.call {
        app.appState.marmotIo {
            // 256 bytes holding 0 through 255.
            val attachment = MediaUploadAttachmentRequestFfi(fileName, mediaType, ByteArray(256) { it.toByte() }, null, null)
            uploadMedia(other.label, groupIdHex, MediaUploadRequestFfi(listOf(attachment), null, true, null))
        }
    }

    @Test fun pickerReactionAndReactorsSheetReachTheCore() {
        invited("hello")
        val hello = record(other.label, "hello").messageIdHex
        // The other's 👍 is there before opening, so the reactors sheet has two reactors.
        app.call { app.appState.marmotIo { reactToMessage(other.label, groupIdHex, hello, "👍") } }
        open()
        app.waitUntil("row") { app.shows("hello") }

        // A non-quick emoji from the full picker.
        val label = app.string(R.string.message_actions)
        // The message-actions node whose bounds contain the center of "hello", so another row's
        // bubble is not chosen.
        app.nodes().first { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == label && it.boundsInRoot.contains(app.find("hello")!!.boundsInRoot.center) }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        // The composer has its own emoji button: the menu's is the last one.
        app.waitUntil("menu") { app.shows(R.string.reply) }
        app.clickLast(app.string(R.string.open_emoji_picker))
        // The sheet slides in before it can be opened all the way.
        app.waitUntil("picker") { app.shows("😀") }
        // The sheet must finish sliding in before its emoji can be tapped.
        app.settle()
        click("😀")
        // Read from the other account's records, so the reaction has crossed the core.
        app.waitUntil("reaction in the core") { record(other.label, "hello").reactions.userReactions.any { it.sender == me.accountIdHex && it.emoji == "😀" } }

        // The reactors sheet lists the other's reaction beside mine (its filter chips count them) and removes mine.
        app.waitUntil("chip") { app.shows(R.string.view_reactors) }
        click(app.string(R.string.view_reactors))
        app.waitUntil("sheet") { app.shows("👍 1") && app.shows("😀 1") && app.shows(R.string.reaction_tap_to_remove) }
        click(app.string(R.string.reaction_tap_to_remove))
        app.waitUntil("retracted") { record(other.label, "hello").reactions.userReactions.none { it.sender == me.accountIdHex } }
        // After removal, only the other's 👍 remains in my own view.
        assertEquals(listOf("👍"), record(me.label, "hello").reactions.userReactions.map { it.emoji })
    }

    @Test fun aSendTheCoreRefusedIsRetried() {
        invited("hello")
        open()
        // A stopping core refuses every call: the send fails and offers retry.
        app.call { app.appState.marmotIo { shutdown() } }
        app.type("once more")
        click(app.string(R.string.send))
        app.waitUntil("failed") { app.shows(R.string.retry) }
        // Restarted before the retry. The assertion shows the failed send never arrived.
        app.call { app.appState.marmotIo { start() } }
        assertFalse(records(other.label).any { it.plaintext == "once more" })
        click(app.string(R.string.retry))
        app.waitUntil("resent") { records(other.label).any { it.plaintext == "once more" } }
        app.waitUntil("sent row") { !app.shows(R.string.retry) && app.shows("once more") }
    }

    @Test fun tappingAQuoteScrollsToTheOriginal() {
        // "hello", then m0 to m29: the original sits 30 messages above the newest.
        invited("hello", *Array(30) { "m$it" })
        val hello = record(other.label, "hello").messageIdHex
        app.call { app.appState.marmotIo { replyToMessage(other.label, groupIdHex, hello, "answer") } }
        open()
        app.waitUntil("newest") { app.onScreen("answer") }
        // m0 sits just after "hello" and is far off screen while the newest shows.
        assertFalse(app.onScreen("m0"))
        // The quote inside the reply shows the original's text.
        click("hello")
        // Checks m0 rather than "hello", since the quote also shows "hello".
        app.waitUntil("original") { app.onScreen("m0") && !app.onScreen("answer") }
    }

    @Test fun decliningAnInviteLeavesTheGroup() {
        invited("hello")
        // Left unjoined, so the decline choice is offered.
        open(join = false)
        click(app.string(R.string.decline))
        app.waitUntil("chat list") { app.shows(R.string.new_chat) && !app.shows("Pair") }
        // Gone from both sides: my chat list and the group's members.
        assertTrue(app.call { app.appState.marmotIo { chatList(me.label, true) } }.none { it.groupIdHex == groupIdHex })
        val members = app.call { app.appState.marmotIo { groupDetails(other.label, groupIdHex) } }.members
        assertTrue(members.none { it.memberIdHex == me.accountIdHex })
    }

    @Test fun receivedVoiceNotePlaysAndVideoOpensInTheViewer() {
        // Robolectric's MediaPlayer plays any source it is told about: a minute long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        invited("hello")
        otherSends("note.m4a", "audio/mp4")
        otherSends("clip.mp4", "video/mp4")
        open()

        app.waitUntil("voice bubble") { app.shows(R.string.voice_message_play) }
        click(app.string(R.string.voice_message_play))
        app.waitUntil("playing") { VoicePlaybackController.isPlaying && app.shows(R.string.voice_message_pause) }
        // 60,000 ms comes from the media info provider above.
        assertEquals(60_000, VoicePlaybackController.durationMs())
        click(app.string(R.string.voice_message_pause))
        app.waitUntil("paused") { !VoicePlaybackController.isPlaying }

        // The video tile opens the viewer, whose player starts on tap.
        click(app.string(R.string.reply_media_video))
        app.waitUntil("viewer") { app.shows(R.string.media_save) }
        // The voice bubble behind the viewer has its own play button; the viewer's is on the top
        // layer.
        app.clickLast(app.string(R.string.voice_message_play))
        app.waitUntil("video playing") { app.shows(R.string.voice_message_pause) }
    }
}
