// Stand-in application for runs without the native core marmot_uniffi (the maker's Rust library,
// which cannot be had): the app as it is, except that its one core comes from StandInMarmot, the
// in-memory local network of the accounts on this device. src/test/resources/robolectric.properties
// names this class, so the start command and every test run through it. "Log in with Amber" talks
// to StandInAmberSigner, a stand-in for the external signer app.
package dev.ipf.whitenoise.android

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.StandInMarmot
import dev.ipf.whitenoise.android.state.AmberSigner

open class StandInWhiteNoiseApplication : WhiteNoiseApplication() {
    /** The stand-in core keeps its blobs and audit logs under [rootPath], like the real one. */
    override fun createMarmot(rootPath: String, relayUrls: List<String>): Marmot =
        StandInMarmot(rootPath, relayUrls)

    /** The external signer app is a stand-in that holds its user's key and signs for it. */
    override fun createAmberSigner(): AmberSigner = StandInAmberSigner()
}
