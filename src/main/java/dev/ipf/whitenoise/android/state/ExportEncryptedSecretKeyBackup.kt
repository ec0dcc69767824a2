package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

/**
 * Export the secret key for [account] encrypted with [passphrase]. The
 * [passphrase] is taken by argument and never stored.
 */
internal fun Marmot.exportEncryptedSecretKeyBackup(account: String, passphrase: String): String =
    exportEncryptedSecretKey(account, passphrase)
