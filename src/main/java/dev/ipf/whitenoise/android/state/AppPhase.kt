package dev.ipf.whitenoise.android.state

/**
 * Where the app is in its start-up: the root composable shows loading, onboarding or the main
 * shell from this.
 */
enum class AppPhase {
    /** The native core is still starting. */
    Loading,

    /** The core runs but no account exists on this device yet. */
    Onboarding,

    /** An account is active. */
    Ready,

    /** The core could not be created or started; the reason is in `startupError`. */
    Failed,
}
