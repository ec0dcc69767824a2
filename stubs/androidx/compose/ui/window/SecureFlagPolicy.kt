// Stand-in for the Android-only androidx.compose.ui.window.SecureFlagPolicy: whether a window
// (dialog, popup, sheet) sets WindowManager.LayoutParams.FLAG_SECURE, or takes it from its parent.
package androidx.compose.ui.window

enum class SecureFlagPolicy {
    /** Follows the parent window. */
    Inherit,

    /** Sets FLAG_SECURE: no screenshots or screen recording. */
    SecureOn,

    /** Clears FLAG_SECURE. */
    SecureOff,
}
