package dev.ipf.whitenoise.android.ui.onboarding

import dev.ipf.whitenoise.android.R

// Characters of the bech32 data part (after the "1" separator).
private const val BECH32_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

/**
 * The message shown when an import was refused, chosen by what the entered [value] looks like:
 * a public key (npub) cannot sign in; a well-formed secret key (nsec or 64 hex characters) that was
 * still refused failed to import; anything else is not a key at all.
 */
internal fun importIdentityErrorRes(value: String): Int {
    // Trimmed and lowercased so pasted whitespace or upper-case "NPUB1"/"NSEC1"/hex are sorted
    // like their plain forms.
    val trimmed = value.trim().lowercase()
    return when {
        // Checked first: an npub can never sign in, whatever else it looks like.
        trimmed.startsWith("npub1") -> R.string.sign_in_error_public_key
        looksLikeSecretKey(trimmed) -> R.string.identity_entry_error_import_failed
        else -> R.string.identity_entry_error_invalid_key
    }
}

/** An nsec of the right length and alphabet, or 32 bytes of hex. */
private fun looksLikeSecretKey(lowercased: String): Boolean {
    // Only shape and alphabet are checked, not the bech32 checksum, so a mistyped nsec still
    // counts as a secret key.
    if (lowercased.length == 64 && lowercased.all { it in '0'..'9' || it in 'a'..'f' }) return true
    // "nsec1" + 52 characters of key + 6 of checksum.
    return lowercased.length == 63 &&
        lowercased.startsWith("nsec1") &&
        lowercased.substring(5).all { it in BECH32_CHARSET }
}
