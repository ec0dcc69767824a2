/*
 * Robolectric tests that launch the app through AppDriver, press onboarding buttons by their
 * string resources, type, paste or scan keys, and then wait on the shared app state until the
 * phase reaches Ready or an expected text is shown. JUnit makes a new test instance for each
 * method, so every test gets its own driver, which closeApp shuts down. The last test calls
 * importIdentityErrorRes directly, without any screen.
 */
package dev.ipf.whitenoise.android.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dev.ipf.whitenoise.android.MainActivity
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.QrCodeEncoder
import dev.ipf.whitenoise.android.notifications.NotificationTarget
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.ui.onboarding.importIdentityErrorRes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Start the app, then sign up or import a key on the onboarding screen, driven through the scene. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = AppDriver()
    /**
     * This is a getter rather than a stored value, so each read goes through the driver's current
     * state.
     */
    private val appState get() = app.appState

    @After fun closeApp() = app.close()

    @Test fun startShowsOnboardingAndSignUpCreatesAnAccount() {
        assertEquals(AppPhase.Onboarding, appState.phase)
        app.click(R.string.onboarding_sign_up)
        // Sign-up finishes asynchronously, so the test polls the phase instead of asserting at
        // once.
        app.waitUntil("account") { appState.phase == AppPhase.Ready }
        assertNotNull(appState.activeAccountRef)
        // The chat list is secured against screenshots unless the setting allows them.
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test fun notificationTapsReachTheShell() {
        app.click(R.string.onboarding_sign_up)
        app.waitUntil("account") { appState.phase == AppPhase.Ready }
        // newIntent delivers the intent to the activity that is already running rather than
        // starting a new one.
        app.controller.newIntent(Intent(MainActivity.ACTION_OPEN_APP_UPDATE))
        app.waitUntil("update banner") { appState.appUpdateBannerVisible }
        // A conversation of an account not on this device is reported, not opened.
        app.controller.newIntent(Intent().putExtras(NotificationTarget("gone", "00", null).toBundle()))
        // The expected text is read from resources, so the comparison holds under any locale.
        val unavailable = app.activity.getString(R.string.toast_notification_account_unavailable)
        app.waitUntil("toast") { ShadowToast.getTextOfLatestToast() == unavailable }
    }

    @Test fun importRejectsAPublicKeyThenLogsInWithASecretKey() {
        app.click(R.string.onboarding_login)
        // This is "npub1" plus 58 characters, 63 in all, shaped like a public key, so login is
        // refused and the phase stays Onboarding.
        app.type("npub1" + "q".repeat(58))
        app.click(R.string.onboarding_login)
        app.waitUntil("error text") { app.shows(R.string.sign_in_error_public_key) }
        assertEquals(AppPhase.Onboarding, appState.phase)

        // A pasted secret key signs in, and is then cleared from the clipboard.
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        // These are 64 hex characters, which is 32 bytes, shaped as a secret key.
        clipboard.setPrimaryClip(ClipData.newPlainText("key", "11".repeat(32)))
        // Clear empties the field that still holds the rejected public key before the paste.
        app.click(R.string.clear)
        app.click(R.string.paste)
        app.click(R.string.onboarding_login)
        app.waitUntil("account") { appState.phase == AppPhase.Ready }
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test fun scanQrCodeFillsTheKeyFromAPicture() {
        val key = "11".repeat(32)
        // The QR image encodes the same key in black on white at 200 by 200, so the pixel array
        // holds 40,000 values for createBitmap.
        val bitmap = Bitmap.createBitmap(QrCodeEncoder.pixels(key, 200, Color.BLACK, Color.WHITE), 200, 200, Bitmap.Config.ARGB_8888)
        val picture = File(app.activity.cacheDir, "key.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.click(R.string.onboarding_login)
        app.click(R.string.scan_qr_code)
        val activity = shadowOf(app.activity)
        // No real picker runs here, so receiveResult answers the started intent with the file's
        // URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        app.waitUntil("scanned key") { app.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == key } }
        // A picture that can't be opened is reported like a bad key.
        app.click(R.string.scan_qr_code)
        // gone.png was never written, so opening it fails.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.activity.cacheDir, "gone.png"))))
        app.waitUntil("error text") { app.shows(R.string.identity_entry_error_invalid_key) }
    }

    @Test fun errorTextFollowsWhatTheKeyLooksLike() {
        // A leading space and an uppercase prefix still count as secret-key shaped, so this gives
        // import failed, while the short "nsec1bad" gives invalid key.
        assertEquals(R.string.identity_entry_error_import_failed, importIdentityErrorRes(" NSEC1" + "q".repeat(58)))
        assertEquals(R.string.identity_entry_error_invalid_key, importIdentityErrorRes("nsec1bad"))
    }
}
