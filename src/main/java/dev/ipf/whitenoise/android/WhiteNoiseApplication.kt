package dev.ipf.whitenoise.android

import android.app.Application
import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.MarmotAndroid
import dev.ipf.whitenoise.android.core.MarmotClient
import dev.ipf.whitenoise.android.state.AmberSigner
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import java.io.File

/**
 * The application: owns the one [WhiteNoiseAppState] of the process and starts it with the app.
 */
open class WhiteNoiseApplication : Application() {
    /**
     * Built on first use, so workers and receivers that run before or without onCreate still get
     * the same state. The core itself is created off the main thread by [WhiteNoiseAppState.start].
     */
    val appState: WhiteNoiseAppState by lazy {
        // createMarmot is passed as a lambda, so building the state does not build the core.
        WhiteNoiseAppState(
            context = this,
            amberSigner = createAmberSigner(),
            createMarmot = {
                createMarmot(File(filesDir, MARMOT_DIR).absolutePath, MarmotClient.bootstrapRelays)
            },
        )
    }

    override fun onCreate() {
        super.onCreate()
        // First access here builds the state.
        appState.start()
    }

    /**
     * The one place the native core is created. Runs on a background thread; a throw moves the app
     * state to its failed phase.
     */
    open fun createMarmot(rootPath: String, relayUrls: List<String>): Marmot {
        // Initialization runs before the constructor on every call.
        MarmotAndroid.initialize(this)
        return Marmot(rootPath, relayUrls)
    }

    /** The external signer used by "log in with signer"; without a signer app none is available. */
    open fun createAmberSigner(): AmberSigner = AmberSigner.Unavailable

    private companion object {
        // The core's data directory under the app's files dir.
        const val MARMOT_DIR = "marmot"
    }
}
