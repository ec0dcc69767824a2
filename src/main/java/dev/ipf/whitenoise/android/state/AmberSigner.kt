package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ExternalAccountSignerFfi

/**
 * The external signer app the user may log in with: it reports the user's public key and signs
 * and encrypts on the core's behalf, so the secret key never enters this app.
 */
interface AmberSigner {
    /** Asks the signer app for the user's public key; null when the user declined or no signer app answered. */
    suspend fun requestPublicKey(): String?

    /** The core-facing signer that forwards every signing and encryption request for [pubkeyHex] to the signer app. */
    fun buildSigner(pubkeyHex: String): ExternalAccountSignerFfi

    /** Used where no signer app is installed: it never yields a key, so login reports it as cancelled. */
    object Unavailable : AmberSigner {
        /**
         * Always null, so login treats it the same as the user declining.
         */
        override suspend fun requestPublicKey(): String? = null

        /**
         * With this signer no key is ever obtained, so reaching this means a signer was requested
         * without one, and it throws.
         */
        override fun buildSigner(pubkeyHex: String): ExternalAccountSignerFfi =
            throw IllegalStateException("no external signer app is installed")
    }
}
