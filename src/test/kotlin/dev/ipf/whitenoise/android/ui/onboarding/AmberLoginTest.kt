package dev.ipf.whitenoise.android.ui.onboarding

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.StandInAmberSigner
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.ui.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Log in with Amber" from the onboarding screen, answered by the stand-in signer app. */
@RunWith(RobolectricTestRunner::class)
class AmberLoginTest {
    @Test fun logInWithAmberMakesTheSignersKeyTheActiveAccount() {
        val app = AppDriver()
        // This class has no @After, so finally closes the driver even when an assertion fails.
        try {
            app.click(R.string.onboarding_login)
            app.click(R.string.onboarding_login_with_amber)
            app.waitUntil("account") { app.appState.phase == AppPhase.Ready }
            // The cast fails the test if the app holds any other signer type.
            val signer = app.appState.amberSigner as StandInAmberSigner
            // The signer's public key becomes the active account's id.
            assertEquals(signer.publicKeyHex, app.appState.activeAccount?.accountIdHex)
        } finally {
            app.close()
        }
    }
}
