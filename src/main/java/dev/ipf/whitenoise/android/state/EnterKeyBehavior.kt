package dev.ipf.whitenoise.android.state

/** What the Enter key does in the composer. */
enum class EnterKeyBehavior {
    SendMessage,
    NewLine,
}
