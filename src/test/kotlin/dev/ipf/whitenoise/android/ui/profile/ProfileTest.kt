package dev.ipf.whitenoise.android.ui.profile

import android.graphics.Bitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.SafeHttpsGet
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.ui.AppDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The profile sheet, from MainActivity: another account's profile (found by searching its npub)
 * and this account's own (from the account switcher). A second local account is the other side.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var app: AppDriver
    private lateinit var other: AccountSummaryFfi
    /**
     * Throws until an account is active, so it is only read after signUp has reached Ready.
     */
    private val me get() = app.appState.activeAccount!!

    /** Undoes what a test set up outside the app (the picture server). */
    private var cleanup: () -> Unit = {}

    @Before fun signUp() {
        app = AppDriver()
        app.click(R.string.onboarding_sign_up)
        app.waitUntil("account") { app.appState.phase == AppPhase.Ready }
        // Made in the core itself once the app's account is ready; it is the peer found by search
        // and invited to groups.
        other = core { createIdentity(emptyList(), emptyList()) }
    }

    @After fun close() {
        app.close()
        // Does nothing unless servePicture ran, which replaces it with its own undo.
        cleanup()
    }

    /**
     * Runs the block on the core through marmotIo and blocks the test thread until it returns.
     */
    private fun <T> core(block: suspend Marmot.() -> T): T = runBlocking { app.appState.marmotIo { block() } }

    /** Opens the other account's profile from a chat-list search for its npub. */
    private fun openOtherProfile() {
        app.waitUntil("chat list") { app.shows(R.string.chat_list_search_open) }
        app.click(R.string.chat_list_search_open)
        // The search takes the npub, derived here from the other account's hex id.
        app.type(app.appState.npub(other.accountIdHex))
        app.waitUntil("profile row") { app.shows(R.string.chat_list_search_open_profile) }
        app.click(R.string.chat_list_search_open_profile)
        app.waitUntil("sheet") { app.shows(R.string.start_chat) }
        app.settle()
    }

    /** Opens this account's own profile from the account switcher. */
    private fun openOwnProfile() {
        app.waitUntil("chat list") { app.shows(R.string.switch_account) }
        app.click(R.string.switch_account)
        app.settle()
        // More than one node can carry the profile label; the last match is the one clicked.
        app.clickLast(R.string.profile)
        app.waitUntil("sheet") { app.shows(R.string.show_my_qr_code) }
        app.settle()
    }

    /**
     * Serves a PNG over https from this machine and gives its link (profile pictures are https only). The key is made
     * for the test and trusted by it; the fetch lets this host through for tests.
     */
    private fun servePicture(): String {
        // Any small image will do: a 40×30 PNG (PNG is lossless, so the quality argument does not
        // matter).
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Only the name is kept: keytool must create the file itself, since an existing empty file
        // is not a keystore it can load.
        val keys = File.createTempFile("keys", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", keys.path, "-storepass", "secret",
            "-alias", "me", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
        ).start().waitFor()
        // PKCS12 keeps the key under the store password, so the same password unlocks both.
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        // The one store is both the server's key and the client's trust anchor, so the self-signed
        // certificate is accepted.
        val tls = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("PKIX").apply { init(store, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers,
                null,
            )
        }
        // Port 0 lets the system pick a free port, which the returned link reads back.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/me.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        // The default factory is process-wide; it is kept here so cleanup can put it back before
        // later tests run.
        val systemTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        System.setProperty(SafeHttpsGet.TEST_HOSTS_PROPERTY, "127.0.0.1")
        // Undoes the three process-wide changes and stops the server.
        cleanup = {
            System.clearProperty(SafeHttpsGet.TEST_HOSTS_PROPERTY)
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
            server.stop(0)
        }
        return "https://127.0.0.1:${server.address.port}/me.png"
    }

    @Test fun startChatOpensTheDirectConversation() {
        openOtherProfile()
        app.click(R.string.start_chat)
        app.waitUntil("conversation") {
            // conversationController is null until a conversation is open; the wait ends once its
            // members include the other account.
            app.appState.conversationController?.members.orEmpty().any { it.memberIdHex == other.accountIdHex }
        }
    }

    @Test fun addToGroupSendsAnInvite() {
        // A group of this account alone, so adding the other account has to send an invite.
        val group = core { createGroup(me.label, "Team", emptyList(), null) }
        openOtherProfile()
        app.scrollTo("Team")
        app.click("Team")
        app.scrollTo(R.string.profile_add_to_groups_confirm_label)
        app.click(R.string.profile_add_to_groups_confirm_label)
        app.settle()
        // Once the confirmation shows, the label appears twice; the last match is the confirming
        // button.
        app.clickLast(R.string.profile_add_to_groups_confirm_label)
        app.waitUntil("invite") { core { chatList(other.label, true) }.any { it.groupIdHex == group } }
    }

    @Test fun publishedProfileReachesTheCoreAndItsPictureOpensFullScreen() {
        val url = servePicture()
        openOwnProfile()
        // Field 0 takes the display name and field 2 the picture link.
        app.type("Alice", 0)
        app.type(url, 2)
        app.scrollTo(R.string.save)
        app.click(R.string.save)
        app.waitUntil("published") { core { userProfile(me.accountIdHex) }?.displayName == "Alice" }
        // The core has the name first; the app state follows, so that gets its own wait.
        app.waitUntil("shown") { app.appState.displayName(me.accountIdHex) == "Alice" && app.appState.avatarUrl(me.accountIdHex) == url }

        // The avatar at the top of the sheet opens the viewer, which shows the loaded picture.
        val viewPicture = app.string(R.string.profile_view_picture)
        app.scrollToTop()
        // The avatar has no text; it is found by its click label.
        app.tap(app.nodes().first { it.config.getOrNull(SemanticsActions.OnClick)?.label == viewPicture })
        app.waitUntil("viewer") { app.shows(viewPicture) }
    }

    @Test fun myQrCodeHoldsMyNpub() {
        openOwnProfile()
        app.click(R.string.show_my_qr_code)
        val description = app.string(R.string.profile_qr_code)
        app.waitUntil("qr") { app.shows(description) }
        app.settle()
        // The code as drawn on screen reads back as this account's npub.
        val bounds = app.find(description)!!.boundsInRoot
        // One more frame, its pixels kept (the dialog has settled, so the frame time no longer matters).
        val screen = app.scene.render(0).toComposeImageBitmap()
        // Bounds are truncated to whole pixels for the read.
        val w = bounds.width.toInt()
        val h = bounds.height.toInt()
        val pixels = IntArray(w * h)
        // Row-major ARGB ints, the layout RGBLuminanceSource takes.
        screen.readPixels(pixels, bounds.left.toInt(), bounds.top.toInt(), w, h)
        // decode throws when it finds no code, which fails the test.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels))))
        assertEquals(app.appState.npub(me.accountIdHex), read.text)
    }
}
