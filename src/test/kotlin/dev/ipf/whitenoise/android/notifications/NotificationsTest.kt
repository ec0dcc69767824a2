/*
 * Tests the app's local notifications end to end under Robolectric, using the real application,
 * its appState and a core shared by two identities on the device. Each flow first waits for the
 * core to leave Loading, then creates A and B and starts the notification runtime. It then proves
 * the listener is live by waiting for B's invite card before accepting it. Cards are found through
 * the NotificationTarget in their extras, and their actions are fired straight into
 * NotificationActionReceiver. Background work is advanced by idling the main looper in short
 * sleeps. Separate tests cover recovery of reply sends, push wake-up, registering the push token,
 * and the order of navigation steps.
 */
package dev.ipf.whitenoise.android.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import dev.ipf.marmotkit.AccountSummaryFfi
import com.google.firebase.messaging.RemoteMessage
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.MainActivity
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import dev.ipf.whitenoise.android.state.AppPhase
import com.google.firebase.messaging.FirebaseMessaging
import dev.ipf.marmotkit.PushPlatformFfi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Local notifications: posting, opening, replying and marking read, through the app's own code. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication() as WhiteNoiseApplication
    /**
     * Under Robolectric, this manager records what is posted, so activeNotifications can be
     * inspected.
     */
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private class Chat(val core: Marmot, val a: AccountSummaryFfi, val b: AccountSummaryFfi, val group: String)

    // Runs the main looper until [done] holds (the app state resumes its work there).
    private fun awaitTrue(what: String, done: () -> Boolean) {
        /**
         * After 30 seconds, check throws IllegalStateException naming what was awaited.
         */
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // idle runs the tasks already queued on the main looper, and the sleep gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    // Runs the main looper for [millis], for work whose end can't be observed.
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Keeps only the cards whose extras decode to a target for this account's label; cards with no
     * target are left out.
     */
    private fun cards(account: AccountSummaryFfi) =
        manager.activeNotifications.filter { NotificationTarget.fromBundle(it.notification.extras)?.accountRef == account.label }

    // A and B on this device share a group; the invite B receives proves the listener is live.
    private fun chatWithListener(
        startRuntime: () -> Unit = { runBlocking { app.appState.ensureNotificationRuntimeStarted() } },
    ): Chat {
        // marmot() is called only once the core has left Loading.
        awaitTrue("core start") { app.appState.phase != AppPhase.Loading }
        val core = runBlocking { app.appState.marmot() }
        val a = runBlocking { core.createIdentity(emptyList(), emptyList()) }
        val b = runBlocking { core.createIdentity(emptyList(), emptyList()) }
        startRuntime()
        // The listener subscribes on a background thread; updates before that are not replayed.
        settle(1500)
        val group = runBlocking { core.createGroup(a.label, "Team", listOf(b.accountIdHex), "") }
        // An invite card on B's invites channel shows the listener saw the new group.
        awaitTrue("invite card") { cards(b).any { it.notification.channelId == NotificationChannelSpec.INVITES.id } }
        runBlocking { core.acceptGroupInvite(b.label, group) }
        return Chat(core, a, b, group)
    }

    /**
     * Has A send the text, waits for B's card that targets that exact message id, and then
     * requires exactly one message card.
     */
    private fun conversationCard(chat: Chat, text: String): Notification {
        val sent = runBlocking { chat.core.sendText(chat.a.label, chat.group, text) }.messageIds.single()
        awaitTrue("conversation card") { cards(chat.b).any { NotificationTarget.fromBundle(it.notification.extras)?.messageIdHex == sent } }
        return messageCards(chat).single().notification
    }

    /**
     * Filtering on the message category leaves out B's invite card.
     */
    private fun messageCards(chat: Chat) = cards(chat.b).filter { it.notification.category == Notification.CATEGORY_MESSAGE }

    /**
     * Rebuilds the intent saved in the action's PendingIntent, attaches the RemoteInput results
     * when given, and delivers it straight to the receiver.
     */
    private fun fire(action: Notification.Action, results: Bundle? = null) {
        val intent = Intent(shadowOf(action.actionIntent).savedIntent)
        results?.let { android.app.RemoteInput.addResultsToIntent(action.remoteInputs, intent, it) }
        NotificationActionReceiver().onReceive(app, intent)
    }

    /**
     * Counts, in A's view of the group, the messages from B with this text, so a duplicate send
     * would show as 2.
     */
    private fun textsFromB(chat: Chat, text: String) =
        chat.core.messages(chat.a.label, chat.group, null).count { it.sender == chat.b.accountIdHex && it.plaintext == text }

    @Test fun messageFromAnotherAccountPostsCardThatOpensTheConversation() {
        val chat = chatWithListener()
        val card = conversationCard(chat, "hello B")

        @Suppress("DEPRECATION")
        val messages = card.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.map { (it as Bundle).getCharSequence("text").toString() }
        assertEquals(listOf("hello B"), messages)
        // The action order is fixed (reply, then mark read); the tests below fire actions[0] and
        // actions[1] on that basis.
        assertEquals(listOf(app.getString(dev.ipf.whitenoise.android.R.string.reply), app.getString(dev.ipf.whitenoise.android.R.string.chat_row_action_mark_read)), card.actions.map { it.title.toString() })
        val open = shadowOf(card.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // Opening the card launches MainActivity with a target for B's account, the group and the
        // card's message id.
        assertEquals(NotificationTarget(chat.b.label, chat.group, NotificationTarget.fromBundle(card.extras)?.messageIdHex), NotificationTarget.fromIntent(open))
    }

    @Test fun replyFromCardIsSentOnceEvenWhenDeliveredTwice() {
        val chat = chatWithListener()
        val card = conversationCard(chat, "coming?")
        // The reply text is stored under the key that the receiver reads from the RemoteInput
        // results.
        val reply = Bundle().apply { putCharSequence(NotificationActionReceiver.KEY_TEXT_REPLY, "on my way") }

        fire(card.actions[0], reply)
        awaitTrue("reply sent and card cleared") { textsFromB(chat, "on my way") == 1 && messageCards(chat).isEmpty() }
        // The same intent is delivered a second time, the way a repeated delivery would arrive.
        fire(card.actions[0], reply)
        // A second send that never happens cannot be observed, so the looper just runs for a
        // second before counting.
        settle(1_000)

        assertEquals(1, textsFromB(chat, "on my way"))
        // After a reply from the card, B's unread count is also 0.
        assertEquals(0UL, chat.core.chatList(chat.b.label, false).single().unreadCount)
    }

    @Test fun markReadFromCardMarksTheMessageRead() {
        val chat = chatWithListener()
        val card = conversationCard(chat, "read me")
        assertEquals(1UL, chat.core.chatList(chat.b.label, false).single().unreadCount)

        fire(card.actions[1])

        awaitTrue("marked read") { chat.core.chatList(chat.b.label, false).single().unreadCount == 0UL && messageCards(chat).isEmpty() }
    }

    @Test fun rerunAfterUnrecordedSendFindsTheReplyInsteadOfSendingAgain() {
        val chat = chatWithListener()
        val ping = runBlocking { chat.core.sendText(chat.a.label, chat.group, "ping") }.messageIds.single()
        val store = NotificationReplyCompletionStore(app)
        val scope = NotificationReplyWorker.notificationReplyRecoveryScope(chat.b.label, chat.group)
        // A run recorded its start, sent, and stopped before recording the message.
        store.markStarted("k", scope, NotificationReplyRecoveryBoundary(0uL, ping))
        // This is the send that the interrupted run made before stopping.
        val sent = runBlocking { chat.core.sendText(chat.b.label, chat.group, "pong") }.messageIds.single()

        val outcome = runBlocking {
            // The rerun uses the same key and scope, finds the earlier "pong", and returns it as
            // the sent message.
            app.appState.sendNotificationReply(chat.b.label, chat.group, "", "pong", store, "k", scope)
        }

        assertEquals(sent, (outcome as NotificationReplySendOutcome.Sent).messageIdHex)
        // There is still exactly one "pong", and the key is now recorded as committed.
        assertEquals(1, textsFromB(chat, "pong"))
        assertTrue(store.recoveryLookup("k") is NotificationReplyRecoveryLookup.Committed)
    }

    @Test fun pushWakeStartsTheListener() {
        chatWithListener {
            // An empty push message is enough; the invite card that chatWithListener waits for
            // proves the listener started.
            Robolectric.setupService(PushWakeMessagingService::class.java).onMessageReceived(RemoteMessage(emptyMap()))
        }
    }

    @Test fun nativePushRegistersTheDeviceTokenWithTheCore() {
        // The property supplies this build's push server key; it is cleared in finally so other
        // tests see no push server.
        System.setProperty(PushServerConfig.SERVER_PUBKEY_PROPERTY, "ab".repeat(32))
        try {
            awaitTrue("core start") { app.appState.phase != AppPhase.Loading }
            var token: String? = null
            // The coroutine runs on the Main dispatcher, which under Robolectric advances only
            // while awaitTrue idles the main looper.
            CoroutineScope(Dispatchers.Main).launch {
                app.appState.createIdentity()
                app.appState.setNativePushEnabled(true)
                // suspendCoroutine bridges the Firebase Task callback, resuming with the token.
                token = suspendCoroutine { c -> FirebaseMessaging.getInstance().token.addOnCompleteListener { c.resume(it.result) } }
            }
            awaitTrue("push on") { token != null }
            // activeAccountRef is the identity created above; the double bang fails the test if no
            // registration was stored.
            val registration = runBlocking { app.appState.marmot() }.pushRegistration(app.appState.activeAccountRef!!)!!
            // The device's token reached the core (which keeps only its fingerprint) for this build's push server.
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(token!!.toByteArray()).joinToString("") { "%02x".format(it) }
            assertEquals(fingerprint.take(16), registration.tokenFingerprint)
            assertEquals(PushPlatformFfi.FCM, registration.platform)
            assertEquals("ab".repeat(32), registration.serverPubkeyHex)
        } finally {
            System.clearProperty(PushServerConfig.SERVER_PUBKEY_PROPERTY)
        }
    }

    @Test fun navigationChecksAccountBeforeChatList() {
        // The target is account b, group g and message m.
        val target = NotificationTarget("b", "g", "m")
        // Account b is unknown, so the result is MissingAccount even though the flag is true and g
        // is known; the account check comes first.
        assertEquals(NotificationNavStep.MissingAccount, resolveNotificationNav(target, setOf("a"), "a", true, setOf("g")))
        // b exists but a is active, so the result is a switch to b, whatever the state of the chat
        // list.
        assertEquals(NotificationNavStep.SwitchAccount("b"), resolveNotificationNav(target, setOf("a", "b"), "a", false, emptySet()))
        // b is active and the flag is false, so the step waits for the chat list, even though g is
        // listed.
        assertEquals(NotificationNavStep.AwaitChatList, resolveNotificationNav(target, setOf("b"), "b", false, setOf("g")))
        // With the flag true and g absent, the conversation is missing.
        assertEquals(NotificationNavStep.MissingConversation, resolveNotificationNav(target, setOf("b"), "b", true, emptySet()))
        // Once everything is present, the conversation opens at message m.
        assertEquals(NotificationNavStep.OpenConversation("g", "m"), resolveNotificationNav(target, setOf("b"), "b", true, setOf("g")))
    }
}
