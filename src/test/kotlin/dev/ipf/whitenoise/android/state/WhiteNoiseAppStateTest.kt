/*
 * Tests the app state directly, mostly the application's own instance. drive launches a suspending
 * call on Dispatchers.Main and idles the paused looper until its Result is recorded, returning the
 * value or rethrowing. started idles until the phase leaves Loading. Two tests build a separate
 * WhiteNoiseAppState with a core factory: one whose factory throws, to see startup fail, and one
 * never started, to read colours back from preferences. Colour and navigation helpers are checked
 * as plain functions, and the update check is pointed at a local HTTP server.
 */
package dev.ipf.whitenoise.android.state

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import dev.ipf.whitenoise.android.core.SafeHttpsGet
import dev.ipf.whitenoise.android.notifications.NotificationReplyCompletionStore
import dev.ipf.whitenoise.android.notifications.NotificationReplyRecoveryBoundary
import dev.ipf.whitenoise.android.notifications.NotificationReplySendOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/**
 * Runs under Robolectric so the application, its preferences and the main looper exist.
 */
@RunWith(RobolectricTestRunner::class)
class WhiteNoiseAppStateTest {
    private val appState = (RuntimeEnvironment.getApplication() as WhiteNoiseApplication).appState

    // Runs [block] on the (paused) main looper, idling it until the block is done.
    private fun <T> drive(block: suspend () -> T): T {
        // Stays null until the block ends; runCatching captures a thrown exception so getOrThrow
        // rethrows it on the test thread.
        var result: Result<T>? = null
        // Plain Dispatchers.Main posts the block to the looper, so it runs only as the loop idles.
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        val deadline = System.currentTimeMillis() + 30_000
        // Ends on a result or after 30 seconds; without a result, result!! then throws
        // NullPointerException.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // One more idle runs main-thread work the block posted just before finishing, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return result!!.getOrThrow()
    }

    // Idles until [state] (the application's, started by onCreate) left the loading phase.
    private fun started(state: WhiteNoiseAppState = appState): WhiteNoiseAppState {
        val deadline = System.currentTimeMillis() + 30_000
        // Returns the state even on timeout; callers assert the phase themselves.
        while (state.phase == AppPhase.Loading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return state
    }

    @Test
    fun startCreateExportSignOutAndImport() {
        val state = started()
        // A started state with no account is in Onboarding.
        assertEquals(AppPhase.Onboarding, state.phase)

        drive { state.createIdentity() }
        assertEquals(AppPhase.Ready, state.phase)
        assertEquals("Identity created", ShadowToast.getTextOfLatestToast())
        val created = state.activeAccount!!
        // The exported key is kept to re-import after signing out.
        val nsec = drive { state.exportActiveAccountNsec() }!!

        assertEquals(SignOutCompletion.Complete, drive { state.signOutActiveAccount(false) })
        // Signing out the only account returns the state to Onboarding.
        assertEquals(AppPhase.Onboarding, state.phase)
        // A malformed key is refused with false.
        assertFalse(drive { state.importIdentity("nsec1notakey") })
        // Padding spaces are accepted, and the import restores the same account id.
        assertTrue(drive { state.importIdentity(" $nsec ") })
        assertEquals(created.accountIdHex, state.activeAccount?.accountIdHex)
    }

    @Test
    fun switchesActiveAccount() {
        val state = started()
        drive { state.createIdentity() }
        val first = state.activeAccountRef!!
        drive { state.createIdentity() }
        // Each created identity becomes the active account, so the second replaces the first.
        assertNotEquals(first, state.activeAccountRef)
        assertEquals(2, state.accounts.size)

        // true means the switch to the earlier account took effect.
        assertTrue(drive { state.setActiveAccount(first) })
        assertEquals(first, state.activeAccountRef)
    }

    @Test
    fun notificationReplyIsSentOnceEvenAfterAnUnrecordedSend() {
        val state = started()
        drive { state.createIdentity() }
        // peer is the first account; the second created becomes me, the active one.
        val peer = state.activeAccount!!
        drive { state.createIdentity() }
        val me = state.activeAccountRef!!
        // Starts a chat with the peer by npub; the group id is null if it fails, so !! fails the
        // test.
        val groupIdHex = drive { state.startChatWithProfile(state.npub(peer.accountIdHex)) }!!
        val store = NotificationReplyCompletionStore(RuntimeEnvironment.getApplication())
        // An earlier run recorded its start and sent, but died before recording the message.
        store.markStarted("k", "scope", NotificationReplyRecoveryBoundary(0uL, ""))
        // Sent straight through the core, so the store records no completion for this text.
        drive { state.marmotIo { sendText(me, groupIdHex, "on my way") } }

        // One lambda used twice, so both calls carry the same key and scope.
        val reply = suspend {
            state.sendNotificationReply(me, groupIdHex, "", "on my way", store, "k", "scope")
        }
        // Each cast throws ClassCastException unless the outcome is Sent.
        val first = drive(reply) as NotificationReplySendOutcome.Sent
        val second = drive(reply) as NotificationReplySendOutcome.Sent
        assertEquals(first.messageIdHex, second.messageIdHex)
        val sent = drive { state.marmotIo { messages(me, groupIdHex, null) } }
        // Exactly one copy: neither call resent the text, and both report the earlier message.
        assertEquals(1, sent.count { it.plaintext == "on my way" })
    }

    @Test
    fun coreThatCannotStartFailsThePhase() {
        // Its own state: the point is a core that fails to start, which the application's never does.
        val state = WhiteNoiseAppState(RuntimeEnvironment.getApplication(), AmberSigner.Unavailable) {
            // The error a missing native library raises; its message becomes startupError.
            throw UnsatisfiedLinkError("no marmot_uniffi")
        }
        // A constructed state does nothing until start() is called.
        started(state.apply { start() })
        assertEquals(AppPhase.Failed, state.phase)
        assertEquals("no marmot_uniffi", state.startupError)
    }

    @Test
    fun chatBubbleColourWinsOverGlobalAndPersists() {
        appState.updateGlobalBubbleColor(BubbleTheme.Dark, BubbleSide.Mine, 0xFF112233)
        appState.updateChatBubbleColor("g1", BubbleSide.Mine, 0xFF445566)
        // The chat's own colour beats the global one for the same theme and side.
        assertEquals(0xFF445566, appState.effectiveBubbleColorArgb(BubbleTheme.Dark, BubbleSide.Mine, "g1"))
        // Nothing set for Light or for g2 gives null.
        assertNull(appState.effectiveBubbleColorArgb(BubbleTheme.Light, BubbleSide.Mine, "g2"))

        // null clears g1's own colour.
        appState.updateChatBubbleColor("g1", BubbleSide.Mine, null)
        // A second state (never started, so no core) reads the colours back from their preferences.
        val reread = WhiteNoiseAppState(RuntimeEnvironment.getApplication(), AmberSigner.Unavailable) { error("unused") }
        // With g1's override cleared, the persisted global Dark colour applies.
        assertEquals(0xFF112233, reread.effectiveBubbleColorArgb(BubbleTheme.Dark, BubbleSide.Mine, "g1"))
    }

    @Test
    fun colourRules() {
        // Lower-case six-digit hex is accepted and made opaque with an FF alpha.
        assertEquals(0xFF3366CC, parseOpaqueColorHex("#3366cc"))
        // Five digits are refused, and so is an eight-digit value with its own alpha.
        assertNull(parseOpaqueColorHex("#3366C"))
        assertNull(parseOpaqueColorHex("#803366CC"))
        // White needs black text; navy needs white text.
        assertEquals(0xFF000000, readableTextArgb(0xFFFFFFFF))
        assertEquals(0xFFFFFFFF, readableTextArgb(0xFF000080))
        // Pure red reads neither black nor white text well enough.
        assertNull(readableTextArgb(0xFFFF0000))
    }

    @Test
    fun navResetsOnlyOnSwitchBetweenAccounts() {
        // Only a change from one account to another resets; gaining or losing an account does not.
        assertTrue(shouldResetNavOnAccountChange("a", "b"))
        assertFalse(shouldResetNavOnAccountChange(null, "a"))
        assertFalse(shouldResetNavOnAccountChange("a", null))
        // With no new account, the current nav account is kept.
        assertEquals("a", nextNavAccountRef("a", null))
    }

    @Test
    fun appUpdateCheckReadsTheEndpoint() {
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/latest") { exchange ->
            val body = """{"version": "2099.1.1", "url": "https://example.invalid/app.apk"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Allows the loopback host for SafeHttpsGet; cleared in finally so later tests don't
        // inherit it.
        System.setProperty(SafeHttpsGet.TEST_HOSTS_PROPERTY, "127.0.0.1")
        try {
            appState.appUpdateEndpoint = "http://127.0.0.1:${server.address.port}/latest"
            drive { appState.refreshAppUpdate(force = true, showBanner = true) }
            // A version far ahead of any build, so an update is always available.
            assertEquals("2099.1.1", appState.appUpdateInfo.latestVersion)
            assertTrue(appState.appUpdateInfo.updateAvailable)
            assertTrue(appState.appUpdateBannerVisible)
        } finally {
            System.clearProperty(SafeHttpsGet.TEST_HOSTS_PROPERTY)
            server.stop(0)
        }
    }
}
