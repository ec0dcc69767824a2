/*
 * Tests settings and diagnostics jobs end to end, each from an account that signUp creates and
 * waits to be Ready. Each test drives the UI through AppDriver and checks the result in one of
 * several places: app state, the rendered screen, an intent the activity starts, a toast, or the
 * core itself through core. Because core blocks on a suspend call to Marmot, a test can read or
 * change core state between UI steps, or poll it inside waitUntil. Tests that set a system
 * property or start a local server undo it in finally, since those outlive a single test.
 */
package dev.ipf.whitenoise.android.ui.settings

import android.Manifest
import android.app.LocaleManager
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import com.sun.net.httpserver.HttpServer
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.SafeHttpsGet
import dev.ipf.whitenoise.android.notifications.PushServerConfig
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.state.BubbleSide
import dev.ipf.whitenoise.android.state.BubbleTheme
import dev.ipf.whitenoise.android.state.ThemeMode
import dev.ipf.whitenoise.android.ui.AppDriver
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap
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
import java.net.InetSocketAddress

/** The settings and diagnostics jobs not covered by SettingsTest, each from a freshly signed-up account. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private lateinit var app: AppDriver
    /**
     * Re-read on every access; the !! throws when no account is active, so it is only read while
     * one is.
     */
    private val account get() = app.appState.activeAccountRef!!

    /**
     * runBlocking makes each core call synchronous on the test thread, so calling it inside
     * waitUntil polls the core again on every check.
     */
    private fun <T> core(block: suspend Marmot.() -> T): T = runBlocking { app.appState.marmotIo { block() } }

    @Before fun signUp() {
        app = AppDriver()
        app.click(R.string.onboarding_sign_up)
        // Waiting for Ready ensures the account exists before any test opens settings or asks the
        // core about it.
        app.waitUntil("account") { app.appState.phase == AppPhase.Ready }
    }

    @After fun close() = app.close()

    /** Opens settings, then its row [titleRes]. */
    private fun open(titleRes: Int) {
        app.click(R.string.settings)
        app.scrollTo(titleRes)
        app.click(titleRes)
    }

    /** The next activity the app starts, once it has started one. */
    private fun startedActivity(): Intent {
        var started: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so the first non-null
        // one is captured into started inside the poll.
        app.waitUntil("activity started") { shadowOf(app.activity.application).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /** Whether the screen's bottom-left pixel is dark. */
    private fun screenIsDark(): Boolean {
        val bitmap = Bitmap.makeFromImage(app.scene.render(System.nanoTime()))
        // Samples a pixel 4 in from the left and bottom edges rather than on the very border.
        val argb = bitmap.getColor(4, bitmap.height - 4)
        // Sums red, green and blue; dark means a total under 240, an average under 80 per channel,
        // so black (0) counts as dark and white (765) does not.
        return (argb shr 16 and 0xFF) + (argb shr 8 and 0xFF) + (argb and 0xFF) < 3 * 80
    }

    @Test fun themeAndLanguageApply() {
        open(R.string.appearance)
        // Checked before switching, so the later dark result must come from the theme change.
        assertFalse(screenIsDark())
        app.click(R.string.theme_dark)
        app.settle()
        assertEquals(ThemeMode.Dark, app.appState.themeMode)
        assertTrue(screenIsDark())
        app.scrollTo(R.string.language_german)
        app.click(R.string.language_german)
        // The language choice is read back from the platform LocaleManager rather than from app
        // state.
        val locales = app.activity.getSystemService(LocaleManager::class.java)!!.applicationLocales
        assertEquals("de", locales.toLanguageTags())
    }

    @Test fun globalBubbleColourIsStored() {
        open(R.string.chat_bubble_colors)
        // Builds a regex from the swatch description's format, with a capture group in place of
        // the colour, so it matches any swatch and captures its hex, such as #1A2B3C.
        val swatch = Regex(app.string(R.string.bubble_color_swatch_content_description, "(#[0-9A-F]{6})"))
        val node = app.nodes().first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { swatch.matches(it) } == true }
        val description = node.config[SemanticsProperties.ContentDescription].first()
        val hex = swatch.find(description)!!.groupValues[1]
        app.scrollTo(description)
        app.click(description)
        // The first picker is that of my messages; any chat without its own colour takes the global one.
        val stored = app.appState.effectiveBubbleColorArgb(BubbleTheme.resolve(app.appState.themeMode, false), BubbleSide.Mine, "00")
        // drop(1) removes the #, and the mask keeps only the RGB bits so stored alpha is ignored:
        // #1A2B3C gives 0x1A2B3C on both sides.
        assertEquals(hex.drop(1).toLong(16), stored!! and 0xFFFFFF)
    }

    @Test fun chosenFontSizeScalesTheText() {
        open(R.string.font_size)
        val preview = app.string(R.string.font_size_preview_incoming)
        fun textScale(): Float {
            val results = mutableListOf<TextLayoutResult>()
            // The action fills results with the preview's current layout, whose density carries
            // the applied font scale.
            app.find(preview)!!.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
            return results.first().layoutInput.density.fontScale
        }
        val before = textScale()
        app.click(R.string.font_scale_large)
        app.settle()
        // Large must be the starting scale times 1.15, within 0.001; from 1.0 it must read 1.15.
        assertEquals(before * 1.15f, textScale(), 0.001f)
    }

    @Test fun notificationSwitchesReachTheCore() {
        // Granted up front so the notification permission is already held when the switches are
        // used.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A 64-character hex value serves as the push server key for this test only; finally
        // clears it.
        System.setProperty(PushServerConfig.SERVER_PUBKEY_PROPERTY, "ab".repeat(32))
        try {
            open(R.string.notifications)
            // Waits for the settings to load so the toggles act on known state.
            app.waitUntil("settings") { app.appState.notificationSettings != null }
            app.toggle(R.string.local_notifications)
            // Each step waits on the core's stored settings, so the next toggle starts from what
            // was saved.
            app.waitUntil("local off") { !core { notificationSettings(account) }.localNotificationsEnabled }
            // Keeping connected needs local notifications, so it turns them back on.
            app.toggle(R.string.keep_connected)
            app.waitUntil("kept connected") { app.appState.backgroundConnectionEnabled }
            assertTrue(core { notificationSettings(account) }.localNotificationsEnabled)
            app.toggle(R.string.native_push)
            app.waitUntil("push on") { core { notificationSettings(account) }.nativePushEnabled }
        } finally {
            System.clearProperty(PushServerConfig.SERVER_PUBKEY_PROPERTY)
        }
    }

    @Test fun exportedNsecIsSharedAsText() {
        open(R.string.identity_and_keys)
        app.click(R.string.export_nsec)
        val shared = startedActivity()
        val send = shared.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The started activity is a chooser whose EXTRA_INTENT carries the text, which must equal
        // the nsec the core reveals.
        assertEquals(core { revealNsec(account) }, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun privacySwitchesApply() {
        // The chat list keeps screenshots out until they are allowed.
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        open(R.string.security_and_privacy)
        app.toggle(R.string.allow_chat_screenshots)
        app.toggle(R.string.force_incognito_keyboard)
        assertTrue(app.appState.forceIncognitoKeyboard)
        app.click(R.string.back)
        app.click(R.string.back_to_chats)
        app.waitUntil("chat list") { app.shows(R.string.settings) }
        // After allowing screenshots and returning to the chat list, the masked bit must be 0.
        assertEquals(0, app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test fun telemetryAndAuditLogSwitchesReachTheCore() {
        // Both starting values are read first, so each wait asserts only that its switch flipped,
        // whichever way.
        val telemetry = core { relayTelemetrySettings() }.exportEnabled
        val audit = core { auditLogSettings() }.enabled
        open(R.string.data_and_storage)
        app.waitUntil("settings") { app.appState.telemetrySettings != null && app.appState.auditLogSettings != null }
        app.toggle(R.string.telemetry)
        app.waitUntil("telemetry") { core { relayTelemetrySettings() }.exportEnabled != telemetry }
        app.toggle(R.string.audit_logs)
        app.waitUntil("audit logs") { core { auditLogSettings() }.enabled != audit }
    }

    @Test fun deletedKeyPackageLeavesTheCore() {
        // Publishing one ensures there is at least one package to delete.
        core { publishNewKeyPackage(account) }
        val packages = core { accountKeyPackages(account, emptyList()) }
        open(R.string.key_packages)
        // One delete button per package; matching the core's count shows the list has fully
        // loaded.
        app.waitUntil("list") { app.findAll(app.string(R.string.delete_key_package)).size == packages.size }
        app.click(R.string.delete_key_package)
        app.clickLast(R.string.delete)
        // The core's count must drop by exactly one before the list on screen is checked to
        // follow.
        app.waitUntil("deleted") { core { accountKeyPackages(account, emptyList()) }.size == packages.size - 1 }
        app.waitUntil("list shrinks") { app.findAll(app.string(R.string.delete_key_package)).size == packages.size - 1 }
    }

    @Test fun newerVersionShowsInTheUpdateRow() {
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/update") { exchange ->
            val body = """{"version": "9999.1.0", "url": "https://example.org/app.apk"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Lets the update fetch reach this local host; finally clears it and stops the server.
        System.setProperty(SafeHttpsGet.TEST_HOSTS_PROPERTY, "127.0.0.1")
        try {
            app.appState.appUpdateEndpoint = "http://127.0.0.1:${server.address.port}/update"
            app.click(R.string.settings)
            val row = app.string(R.string.app_update_settings_available, "9999.1.0")
            app.waitUntil("update known") { app.appState.appUpdateInfo.updateAvailable }
            app.scrollTo(row)
            app.click(row)
            val opened = startedActivity()
            // The row's tap opens the url from the response as the started activity's data.
            assertEquals("https://example.org/app.apk", opened.dataString)
        } finally {
            System.clearProperty(SafeHttpsGet.TEST_HOSTS_PROPERTY)
            server.stop(0)
        }
    }

    /**
     * With no appUpdateEndpoint set, tapping the unknown-update row must report the failed check
     * as a toast.
     */
    @Test fun updateTapWithoutAnEndpointSaysTheCheckCouldNotBeMade() {
        app.click(R.string.settings)
        app.scrollTo(R.string.app_update_settings_unknown)
        app.click(R.string.app_update_settings_unknown)
        val failed = app.string(R.string.app_self_update_resolve_failed)
        app.waitUntil("reported") { ShadowToast.getTextOfLatestToast() == failed }
    }

    @Test fun signingOutTheOnlyAccountReturnsToOnboarding() {
        open(R.string.sign_out)
        app.clickLast(R.string.sign_out)
        app.waitUntil("onboarding") { app.appState.phase == AppPhase.Onboarding && app.shows(R.string.onboarding_sign_up) }
        // Beyond the onboarding screen, the core itself must hold no accounts.
        assertTrue(core { listAccounts() }.isEmpty())
    }

    @Test fun aSignOutTheCoreRefusedIsReportedAndTheChatListStaysLive() {
        open(R.string.sign_out)
        // A stopping core refuses every call.
        core { shutdown() }
        app.clickLast(R.string.sign_out)
        val failed = app.string(R.string.toast_couldnt_sign_out)
        app.waitUntil("reported") { ShadowToast.getTextOfLatestToast() == failed }
        // Restarted so the later core calls, and the app's own, work again.
        core { start() }
        // An invite from another local account reaches the chat list.
        val other = core { createIdentity(emptyList(), emptyList()) }
        // The invite names this account by npub; the row appearing shows the chat list still
        // updates after the refused sign-out.
        core { createGroup(other.label, "Team", listOf(npub(app.appState.activeAccount!!.accountIdHex)), null) }
        // The sheet closes, then back to the chat list.
        app.settle()
        app.click(R.string.back_to_chats)
        app.waitUntil("invite row") { app.shows("Team") }
    }

    @Test fun diagnosticsShowRelayHealthAndLiveEvents() {
        open(R.string.diagnostics)
        // Read from the core so the expected total matches whatever relays it has.
        val relays = core { relayHealth() }.totalRelays
        app.waitUntil("health") { app.shows("${app.string(R.string.total)}: $relays") }
        app.scrollTo(R.string.waiting_for_events)
        // The other local account invites me: its event shows in the log.
        val me = core { listAccounts() }.single().accountIdHex
        val other = core { createIdentity(emptyList(), emptyList()) }
        val group = core { createGroup(other.label, "Team", listOf(npub(me)), null) }
        app.waitUntil("event") {
            // The new group id showing in any text node means the log received the invite's event
            // while open.
            app.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { group in it.text } == true }
        }
    }
}
