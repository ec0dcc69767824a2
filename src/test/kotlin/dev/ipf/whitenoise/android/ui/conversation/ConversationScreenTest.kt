package dev.ipf.whitenoise.android.ui.conversation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.marmotkit.StandInMarmot
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.ui.RecentEmojiPreferences
import dev.ipf.whitenoise.android.ui.StartUiTestApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The conversation screen over the app state and the stand-in core, driven through its scene. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartUiTestApplication::class)
class ConversationScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as WhiteNoiseApplication
    private val appState get() = app.appState
    private lateinit var core: StandInMarmot
    private lateinit var scene: ImageComposeScene
    private lateinit var activity: Activity
    private var backs = 0
    private var frameTime = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Before fun signUp() {
        waitUntil("core start") { appState.phase != AppPhase.Loading }
        call { appState.createIdentity() }
        core = call { appState.marmot() } as StandInMarmot
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After fun close() {
        if (::scene.isInitialized) scene.close()
    }

    private fun <T> call(block: suspend () -> T): T {
        val result = scope.async { block() }
        waitUntil("call") { result.isCompleted }
        return runBlocking { result.await() }
    }

    private fun me() = appState.activeAccount!!

    /** A group of this account and a second one; the second has said "hello". */
    private fun pairGroup(inviteMe: Boolean = false): Pair<String, AccountSummaryFfi> = runBlocking {
        val other = core.createIdentity(emptyList(), emptyList())
        val groupIdHex = if (inviteMe) {
            core.createGroup(other.label, "Pair", listOf(me().accountIdHex), null)
        } else {
            core.createGroup(me().label, "Pair", listOf(other.accountIdHex), null).also {
                core.acceptGroupInvite(other.label, it)
                core.sendText(other.label, it, "hello")
            }
        }
        groupIdHex to other
    }

    private fun open(groupIdHex: String) {
        val group = runBlocking { core.groupDetails(me().label, groupIdHex).group }
        scene = ImageComposeScene(480, 800, Density(1f)) {
            CompositionLocalProvider(LocalContext provides activity) {
                MaterialTheme {
                    ConversationScreen(
                        appState, ChatListItem(group), { backs++ }, null, 0, false, false, { _, _ -> }, null, {},
                    )
                }
            }
        }
    }

    private fun timelineTexts(account: String, groupIdHex: String): List<String> =
        core.timelineMessages(account, TimelineMessageQueryFfi(groupIdHex, null, null, null, null, null, 50u)).messages.map { it.plaintext }

    @Test fun sendsTypedTextAndShowsTheIncomingMessage() {
        val (groupIdHex, other) = pairGroup()
        open(groupIdHex)
        waitUntil("incoming text") { findText("hello") != null }

        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("hi there"))
        click(app.getString(R.string.send))

        waitUntil("sent to the other member") { "hi there" in timelineTexts(other.label, groupIdHex) }
        waitUntil("own bubble") { findText("hi there") != null }
    }

    @Test fun quickReactionFromTheMessageMenuReachesTheCore() {
        val (groupIdHex, _) = pairGroup()
        open(groupIdHex)
        waitUntil("incoming text") { findText("hello") != null }

        val row = nodes().first { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == app.getString(R.string.message_actions) }
        row.config[SemanticsActions.OnLongClick].action!!.invoke()
        waitUntil("menu") { findText(app.getString(R.string.reply)) != null }
        click("👍")

        waitUntil("reaction chip") { findText(app.getString(R.string.view_reactors)) != null }
        val controller = appState.conversationController!!
        assertEquals("👍", controller.reactions.values.single().single().emoji)

        // The full picker adds another emoji.
        row.config[SemanticsActions.OnLongClick].action!!.invoke()
        waitUntil("menu") { findText(app.getString(R.string.reply)) != null }
        clickLast(app.getString(R.string.open_emoji_picker))
        waitUntil("picker") { findText("😀") != null }
        click("😀")
        waitUntil("second reaction") { controller.reactions.values.single().map { it.emoji }.toSet() == setOf("👍", "😀") }
    }

    @Test fun replyFromTheMenuQuotesTheMessage() {
        val (groupIdHex, other) = pairGroup()
        open(groupIdHex)
        waitUntil("incoming text") { findText("hello") != null }
        nodes().first { it.config.getOrNull(SemanticsActions.OnLongClick) != null }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        waitUntil("menu") { findText(app.getString(R.string.reply)) != null }
        click(app.getString(R.string.reply))
        waitUntil("reply strip") { appState.conversationController?.replyingTo?.plaintext == "hello" }

        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("answer"))
        click(app.getString(R.string.send))

        waitUntil("reply delivered") { "answer" in timelineTexts(other.label, groupIdHex) }
        val reply = core.timelineMessages(other.label, TimelineMessageQueryFfi(groupIdHex, null, null, null, null, null, 50u)).messages.single { it.plaintext == "answer" }
        assertEquals("hello", reply.replyPreview?.plaintext)
        assertTrue(appState.conversationController?.replyingTo == null)
    }

    @Test fun joiningAnInviteOpensTheComposer() {
        val (groupIdHex, _) = pairGroup(inviteMe = true)
        open(groupIdHex)
        waitUntil("invite bar") { findText(app.getString(R.string.join_group)) != null }
        click(app.getString(R.string.join_group))
        waitUntil("composer") { nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        assertTrue(!appState.conversationController!!.group.pendingConfirmation)

        // A member who is not the sole admin leaves after confirming, and the screen closes.
        topMenu(R.string.leave_chat)
        clickLast(app.getString(R.string.leave))
        waitUntil("left") { backs == 1 }
    }

    @Test fun mentionPickerInsertsTheMemberToken() {
        val (groupIdHex, other) = pairGroup()
        open(groupIdHex)
        waitUntil("members") { appState.conversationController?.membersLoaded == true }
        type("hey @")
        click(app.getString(R.string.mention_picker_member))
        click(app.getString(R.string.send))
        waitUntil("mention delivered") { timelineTexts(other.label, groupIdHex).any { it.startsWith("hey nostr:npub1") } }
    }

    @Test fun longMessageCollapsesAndOpensInFullView() {
        val (groupIdHex, other) = pairGroup()
        runBlocking { core.sendText(other.label, groupIdHex, (1..40).joinToString("\n\n") { "line $it" }) }
        open(groupIdHex)
        waitUntil("read more") { findText(app.getString(R.string.message_read_more)) != null }
        click(app.getString(R.string.message_read_more))
        waitUntil("full view") { findText(app.getString(R.string.back)) != null }
    }

    @Test fun quickReactionRowIsSavedDedupedAndReset() {
        assertEquals(listOf("🔥", "👍"), RecentEmojiPreferences.saveQuickReactions(app, listOf("🔥", "👍", "🔥")))
        RecentEmojiPreferences.recordPicked(app, "😀")
        RecentEmojiPreferences.recordPicked(app, "👍")
        assertEquals(listOf("😀", "👍"), RecentEmojiPreferences.recordPicked(app, "😀"))
        assertEquals(RecentEmojiPreferences.DEFAULT_QUICK_REACTIONS, RecentEmojiPreferences.resetQuickReactions(app))
        assertEquals(RecentEmojiPreferences.DEFAULT_QUICK_REACTIONS, RecentEmojiPreferences.loadQuickReactions(app))
    }

    @Test fun editingOwnMessageSendsTheNewTextAndKeepsItsHistory() {
        val (groupIdHex, _) = pairGroup()
        runBlocking { core.sendText(me().label, groupIdHex, "first take") }
        open(groupIdHex)
        menuAction("first take", R.string.edit)
        waitUntil("edit mode") { findText(app.getString(R.string.editing_message)) != null }
        type("second take")
        click(app.getString(R.string.send))
        waitUntil("edited") { findText("second take") != null }
        click(app.getString(R.string.edited))
        waitUntil("history") { findText(app.getString(R.string.edit_history_original)) != null && findText("first take") != null }
    }

    @Test fun deleteForEveryoneReachesTheOtherMember() {
        val (groupIdHex, other) = pairGroup()
        runBlocking { core.sendText(me().label, groupIdHex, "oops") }
        val id = records(me().label, groupIdHex).single { it.plaintext == "oops" }.messageIdHex
        open(groupIdHex)
        menuAction("oops", R.string.delete_for_everyone)
        waitUntil("deleted for the other") { records(other.label, groupIdHex).single { it.messageIdHex == id }.deleted }
    }

    @Test fun batchSelectionHidesTheSelectedMessageForMe() {
        val (groupIdHex, _) = pairGroup()
        open(groupIdHex)
        menuAction("hello", R.string.select)
        waitUntil("selection bar") { findText(app.getString(R.string.delete_for_me)) != null }
        click(app.getString(R.string.delete_for_me))
        clickLast(app.getString(R.string.delete_for_me))
        waitUntil("hidden") { findText("hello") == null }
    }

    @Test fun messageInfoShowsTheMessageId() {
        val (groupIdHex, _) = pairGroup()
        val id = records(me().label, groupIdHex).single { it.plaintext == "hello" }.messageIdHex
        open(groupIdHex)
        menuAction("hello", R.string.message_info)
        waitUntil("info sheet") { findText(id) != null }
    }

    @Test fun scrollingToTheTopPagesInOlderMessages() {
        val (groupIdHex, other) = pairGroup()
        runBlocking { (1..110).forEach { core.sendText(other.label, groupIdHex, "m$it") } }
        open(groupIdHex)
        waitUntil("newest") { findText("m110") != null }
        assertTrue(appState.conversationController!!.hasMoreBefore)
        waitUntil("oldest") {
            nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
                ?.let { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(0) }
            findText("m1") != null
        }
    }

    @Test fun selectTextPutsTheBubbleInSelectionMode() {
        val (groupIdHex, _) = pairGroup()
        open(groupIdHex)
        menuAction("hello", R.string.select_text)
        val label = app.getString(R.string.message_actions)
        // While selecting, the row offers no menu; the text stays on screen.
        waitUntil("selection mode") { nodes().none { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == label } }
        assertTrue(findText("hello") != null)
    }

    @Test fun openingTheChatMarksItRead() {
        val (groupIdHex, _) = pairGroup()
        fun unread() = core.chatList(me().label, true).single { it.groupIdHex == groupIdHex }.unreadCount
        assertTrue(unread() > 0uL)
        open(groupIdHex)
        waitUntil("read") { unread() == 0uL }
    }

    @Test fun topBarMenuArchivesSetsDisappearingAndKeepsTheSoleAdmin() {
        val (groupIdHex, _) = pairGroup()
        open(groupIdHex)
        waitUntil("incoming text") { findText("hello") != null }
        topMenu(R.string.archive_chat)
        waitUntil("archived") { core.chatList(me().label, true).single { it.groupIdHex == groupIdHex }.archived }
        topMenu(R.string.disappearing_messages)
        click(app.getString(R.string.disappearing_1_hour))
        waitUntil("retention") { runBlocking { core.groupDetails(me().label, groupIdHex).group.disappearingMessageSecs } == 3600uL }
        // The creator is the only admin of a group with another member: leaving is refused.
        topMenu(R.string.leave_chat)
        waitUntil("transfer first") { findText(app.getString(R.string.sole_admin_leave_blocked_title)) != null }
        assertEquals(0, backs)
    }

    @Test fun sharingAUserSendsTheirCard() {
        val (groupIdHex, other) = pairGroup()
        open(groupIdHex)
        waitUntil("members") { appState.conversationController?.membersLoaded == true }
        click(app.getString(R.string.attach_options))
        click(app.getString(R.string.attach_user))
        click(appState.shortNpub(other.accountIdHex))
        waitUntil("card delivered") { timelineTexts(other.label, groupIdHex).any { it.startsWith("nostr:npub1") } }
        waitUntil("card shown") { findText(app.getString(R.string.share_user_view)) != null }
    }

    @Test fun pickedPhotoIsSentToTheGroup() {
        val (groupIdHex, other) = pairGroup()
        val picture = File(activity.cacheDir, "cat.png")
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        open(groupIdHex)
        waitUntil("incoming text") { findText("hello") != null }
        click(app.getString(R.string.attach_options))
        click(app.getString(R.string.attach_gallery))
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The preview takes a caption before sending.
        waitUntil("preview") { findText(app.getString(R.string.add_caption)) != null }
        nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("our cat"))
        clickLast(app.getString(R.string.send))
        waitUntil("caption delivered") { "our cat" in timelineTexts(other.label, groupIdHex) }
        waitUntil("photo delivered") { records(other.label, groupIdHex).any { it.media.any { m -> m.mediaType.startsWith("image/") } } }

        // The photo opens in the viewer, which hands it to the share sheet.
        waitUntil("photo bubble") { findText("cat.png") != null }
        click("cat.png")
        click(app.getString(R.string.share))
        waitUntil("share sheet") { shadowOf(activity).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
    }

    @Test fun pickedDocumentAndCurrentLocationAreShared() {
        val (groupIdHex, other) = pairGroup()
        val notes = File(activity.cacheDir, "notes.txt").apply { writeText("shopping list") }
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(locationManager).setLastKnownLocation(
            android.location.LocationManager.GPS_PROVIDER,
            android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 48.2; longitude = 16.37; time = 1L },
        )
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        open(groupIdHex)
        waitUntil("incoming text") { findText("hello") != null }

        click(app.getString(R.string.attach_options))
        click(app.getString(R.string.attach_document))
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        waitUntil("preview") { findText("notes.txt") != null }
        clickLast(app.getString(R.string.send))
        waitUntil("document delivered") { records(other.label, groupIdHex).any { it.media.any { m -> m.fileName == "notes.txt" } } }

        click(app.getString(R.string.attach_options))
        click(app.getString(R.string.attach_location))
        click(app.getString(R.string.location_use_current))
        click(app.getString(R.string.location_send_this))
        waitUntil("location delivered") { "geo:48.200000,16.370000" in timelineTexts(other.label, groupIdHex) }
        waitUntil("location bubble") { findText(app.getString(R.string.location_open_in_maps)) != null }
    }

    @Test fun forwardSendsTheTextToAnotherChat() {
        val (groupIdHex, other) = pairGroup()
        val target = runBlocking { core.createGroup(me().label, "Notes", emptyList(), null) }
        val chats = dev.ipf.whitenoise.android.state.ChatsController(appState)
        appState.attachChatsController(chats)
        scope.async { chats.bind(me().label) }
        waitUntil("chat list") { chats.items.any { it.id == target } }
        open(groupIdHex)
        menuAction("hello", R.string.forward)
        click("Notes")
        clickLast(app.resources.getQuantityString(R.plurals.forward_to_chats_count, 1, 1))
        waitUntil("forwarded") { "hello" in timelineTexts(me().label, target) }
    }

    private fun records(account: String, groupIdHex: String) =
        core.timelineMessages(account, TimelineMessageQueryFfi(groupIdHex, null, null, null, null, null, 50u)).messages

    private fun type(text: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /** Opens the long-press menu of the row showing [text] and picks [action]. */
    private fun menuAction(text: String, action: Int) {
        waitUntil("row $text") { findText(text) != null }
        val label = app.getString(R.string.message_actions)
        val rows = nodes().filter { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == label }
        val row = rows.first { r -> r.boundsInRoot.contains(findText(text)!!.boundsInRoot.center) }
        row.config[SemanticsActions.OnLongClick].action!!.invoke()
        waitUntil("menu") { findText(app.getString(action)) != null }
        click(app.getString(action))
    }

    /** Picks [item] from the top bar's menu. */
    private fun topMenu(item: Int) {
        click(app.getString(R.string.open_quick_actions))
        click(app.getString(item))
    }

    private fun render() {
        frameTime += 16_000_000
        scene.render(frameTime)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (::scene.isInitialized) render()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

    private fun findText(text: String): SemanticsNode? {
        val matching = nodes().filter { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        }
        return matching.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: matching.firstOrNull()
    }

    private fun clickLast(text: String) {
        render()
        val node = nodes().last { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        }
        tap(node)
    }

    private fun click(text: String) {
        render()
        tap(checkNotNull(findText(text)) { "no node for $text" })
    }

    private fun tap(node: SemanticsNode) {
        val center = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, center)
        render()
        scene.sendPointerEvent(PointerEventType.Release, center)
        // Sheets, menus and dialogs animate in and out; a few frames let them settle.
        var frames = 0
        waitUntil("click") { ++frames > 30 }
    }
}
