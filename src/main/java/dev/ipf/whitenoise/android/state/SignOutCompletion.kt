package dev.ipf.whitenoise.android.state

/** How a sign-out ended. */
enum class SignOutCompletion {
    /** Signed out, and every requested relay cleanup succeeded. */
    Complete,

    /** Signed out locally; deleting key packages failed on some relays. */
    RelayCleanupPending,
}
