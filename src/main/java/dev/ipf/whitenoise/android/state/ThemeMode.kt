package dev.ipf.whitenoise.android.state

/** The app theme chosen in settings; System follows the device's dark mode. */
enum class ThemeMode {
    System,
    Light,
    Dark,
    Amoled,
}
