package dev.ipf.whitenoise.android.state

/**
 * True when the active account changed from one account to another, so navigation state of the
 * previous account must go. No account before (first sign-in) or none now (sign-out in progress,
 * loading) is not a switch.
 */
fun shouldResetNavOnAccountChange(previous: String?, current: String?): Boolean =
    previous != null && current != null && previous != current

/**
 * The account navigation state belongs to after this change: a missing current account keeps the
 * previous one, so a later sign-in to another account still counts as a switch.
 */
fun nextNavAccountRef(previous: String?, current: String?): String? = current ?: previous
