package io.crates.keyring

import android.content.Context

// Load the marmot_uniffi native library.
class Keyring {
    companion object {
        /**
         * Passes the Android context to the native side's NDK context.
         */
        external fun initializeNdkContext(context: Context)
        /**
         * The native library must load before initializeNdkContext is called, or the call fails to
         * link.
         */
        init {
            System.loadLibrary("marmot_uniffi")
        }

    }
}
