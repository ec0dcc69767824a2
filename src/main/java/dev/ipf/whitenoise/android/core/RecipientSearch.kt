package dev.ipf.whitenoise.android.core

/** Recipients picked for a new chat or group. */
object RecipientSearch {
    /** One picked recipient, identified by its hex account id. */
    data class Candidate(
        val accountIdHex: String,
        val npub: String,
    )
}
