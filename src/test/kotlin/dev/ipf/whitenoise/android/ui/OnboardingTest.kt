package dev.ipf.whitenoise.android.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.activity.compose.composeScene
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.StandInMarmot
import dev.ipf.whitenoise.android.MainActivity
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import dev.ipf.whitenoise.android.core.QrCodeEncoder
import dev.ipf.whitenoise.android.notifications.NotificationTarget
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.ui.onboarding.importIdentityErrorRes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The app over the stand-in core. */
class StartUiTestApplication : WhiteNoiseApplication() {
    override fun createMarmot(rootPath: String, relayUrls: List<String>): Marmot = StandInMarmot(rootPath, relayUrls)
}

/** Start the app, then sign up or import a key on the onboarding screen, driven through the scene. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartUiTestApplication::class)
class OnboardingTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val scene: ImageComposeScene get() = controller.get().composeScene!!
    private val appState get() = (controller.get().application as WhiteNoiseApplication).appState
    private var frameTime = 0L

    @Before fun startApp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("core start") { appState.phase != AppPhase.Loading }
    }

    @After fun closeApp() {
        controller.pause().stop().destroy()
    }

    @Test fun startShowsOnboardingAndSignUpCreatesAnAccount() {
        assertEquals(AppPhase.Onboarding, appState.phase)
        click(R.string.onboarding_sign_up)
        waitUntil("account") { appState.phase == AppPhase.Ready }
        assertNotNull(appState.activeAccountRef)
        // The chat list is secured against screenshots unless the setting allows them.
        assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test fun notificationTapsReachTheShell() {
        click(R.string.onboarding_sign_up)
        waitUntil("account") { appState.phase == AppPhase.Ready }
        controller.newIntent(Intent(MainActivity.ACTION_OPEN_APP_UPDATE))
        waitUntil("update banner") { appState.appUpdateBannerVisible }
        // A conversation of an account not on this device is reported, not opened.
        controller.newIntent(Intent().putExtras(NotificationTarget("gone", "00", null).toBundle()))
        val unavailable = controller.get().getString(R.string.toast_notification_account_unavailable)
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == unavailable }
    }

    @Test fun importRejectsAPublicKeyThenLogsInWithASecretKey() {
        click(R.string.onboarding_login)
        typeKey("npub1" + "q".repeat(58))
        click(R.string.onboarding_login)
        waitUntil("error text") { findText(R.string.sign_in_error_public_key) != null }
        assertEquals(AppPhase.Onboarding, appState.phase)

        // A pasted secret key signs in, and is then cleared from the clipboard.
        val clipboard = controller.get().getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("key", "11".repeat(32)))
        click(R.string.clear)
        click(R.string.paste)
        click(R.string.onboarding_login)
        waitUntil("account") { appState.phase == AppPhase.Ready }
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test fun scanQrCodeFillsTheKeyFromAPicture() {
        val key = "11".repeat(32)
        val bitmap = Bitmap.createBitmap(QrCodeEncoder.pixels(key, 200, Color.BLACK, Color.WHITE), 200, 200, Bitmap.Config.ARGB_8888)
        val picture = File(controller.get().cacheDir, "key.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(R.string.onboarding_login)
        click(R.string.scan_qr_code)
        val activity = shadowOf(controller.get())
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitUntil("scanned key") { nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == key } }
    }

    @Test fun errorTextFollowsWhatTheKeyLooksLike() {
        assertEquals(R.string.identity_entry_error_import_failed, importIdentityErrorRes(" NSEC1" + "q".repeat(58)))
        assertEquals(R.string.identity_entry_error_invalid_key, importIdentityErrorRes("nsec1bad"))
    }

    private fun render() {
        frameTime += 16_000_000
        scene.render(frameTime)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            render()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

    // A node showing the text (or described by it), clickable ones first.
    private fun findText(res: Int): SemanticsNode? {
        val text = controller.get().getString(res)
        val matching = nodes().filter { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        }
        return matching.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: matching.firstOrNull()
    }

    private fun click(res: Int) {
        render()
        val node = checkNotNull(findText(res)) { "no node for ${controller.get().getString(res)}" }
        val center = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, center)
        render()
        scene.sendPointerEvent(PointerEventType.Release, center)
        waitUntil("click") { true }
    }

    private fun typeKey(value: String) {
        render()
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        render()
    }
}
