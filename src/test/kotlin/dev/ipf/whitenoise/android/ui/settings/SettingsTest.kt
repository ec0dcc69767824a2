/*
 * Robolectric UI tests that drive the app through AppDriver and check both the screen and the
 * stored account data, read through appState.marmotIo. Before each test, a fresh account is signed
 * up, the test waits for the Ready phase, and then Settings opens, in that order. Each test opens
 * one settings row, acts on it and asserts on the result. The driver is closed after every test.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.IdentityFormatter
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.ui.AppDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Settings and diagnostics, reached from the chat list of a freshly signed-up account. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var app: AppDriver
    /**
     * The !! throws unless an account is active, so this is only usable after openSettings has
     * reached Ready.
     */
    private val account get() = app.appState.activeAccountRef!!

    @Before fun openSettings() {
        app = AppDriver()
        app.click(R.string.onboarding_sign_up)
        // The Settings button is clicked only once the account exists.
        app.waitUntil("account") { app.appState.phase == AppPhase.Ready }
        app.click(R.string.settings)
    }

    @After fun close() = app.close()

    /** Opens the settings row [titleRes]. */
    private fun open(titleRes: Int) {
        // Scrolling first brings a row lying below the visible area into reach for the click.
        app.scrollTo(titleRes)
        app.click(titleRes)
    }

    @Test fun addedRelayJoinsTheList() {
        open(R.string.relays)
        app.type("wss://relay.example.org")
        app.click(R.string.add_relay)
        app.waitUntil("relay row") { app.shows("wss://relay.example.org") }
        // The stored NIP-65 list must contain the relay, not just the screen; the !! fails the
        // test when that list is absent.
        val lists = runBlocking { app.appState.marmotIo { accountRelayLists(account) } }
        assertTrue("wss://relay.example.org" in lists.nip65!!.relays)
    }

    @Test fun refusedRelayUrlKeepsTheListAndTheTypedUrl() {
        open(R.string.relays)
        // This snapshot is taken before the refused add, so the later equality shows that nothing
        // was written.
        val before = runBlocking { app.appState.marmotIo { accountRelayLists(account) } }.nip65!!.relays
        // The URL has no scheme, and the test expects it to be refused with the failure toast.
        app.type("relay.example.org")
        app.click(R.string.add_relay)
        val failed = app.string(R.string.toast_relay_update_failed)
        app.waitUntil("error") { ShadowToast.getTextOfLatestToast() == failed }
        assertEquals(before, runBlocking { app.appState.marmotIo { accountRelayLists(account) } }.nip65!!.relays)
        // The typed URL stays in the field for a retry.
        assertTrue(app.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "relay.example.org" })
    }

    @Test fun encryptedBackupIsCreatedUnderAStrongPassphrase() {
        open(R.string.identity_and_keys)
        // The same passphrase goes into the fields at index 0 and 1.
        app.type("Correct-Horse-42-battery", 0)
        app.type("Correct-Horse-42-battery", 1)
        app.scrollTo(R.string.encrypted_backup_create)
        app.click(R.string.encrypted_backup_create)
        app.waitUntil("backup", 30_000) { app.shows(R.string.encrypted_backup_result_title) }
        app.scrollTo(R.string.encrypted_backup_result_title)
        // Takes the first text of every node that has one.
        val shown = app.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
        assertTrue(shown.any { it.startsWith("ncryptsec1") })
    }

    @Test fun signOutAndWipeReturnsToOnboarding() {
        open(R.string.sign_out_and_wipe)
        // The keyword is read from resources, so the test follows whatever word the app asks for.
        app.type(app.string(R.string.sign_out_and_wipe_confirm_keyword))
        app.click(R.string.wipe)
        app.waitUntil("onboarding") { app.appState.phase == AppPhase.Onboarding && app.shows(R.string.onboarding_sign_up) }
        assertTrue(runBlocking { app.appState.marmotIo { listAccounts() } }.isEmpty())
    }

    @Test fun pingToSelfShowsInTheDiagnosticsLog() {
        open(R.string.diagnostics)
        app.click(R.string.send_to_self)
        // The ping is confirmed in a diagnostic group that is then archived.
        app.waitUntil("ping sent") { runBlocking { app.appState.marmotIo { chatList(account, true) } }.singleOrNull()?.archived == true }
        // chatList with true includes archived chats; single() fails unless exactly one chat
        // exists.
        val group = runBlocking { app.appState.marmotIo { chatList(account, true) } }.single()
        assertTrue(group.groupName.startsWith("diagnostic-"))
        // The check is that the log line naming the group's short id can be scrolled to.
        app.scrollTo(app.string(R.string.diagnostic_sent_ping_to_self, IdentityFormatter.short(group.groupIdHex)))
    }
}
