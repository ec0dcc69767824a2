package dev.ipf.marmotkit

import kotlin.jvm.JvmStatic

object MarmotAndroid {
    /**
     * Initializes the NDK context used by [io.crates.keyring.Keyring] with the host's
     * application context.
     */
    @JvmStatic
    fun initialize(context: android.content.Context) {
        // Passing the application context rather than the given context avoids holding an Activity
        // beyond its lifetime.
        io.crates.keyring.Keyring.initializeNdkContext(context.applicationContext)
    }
}
