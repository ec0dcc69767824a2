package dev.ipf.whitenoise.android.state

/** The theme a chat bubble colour is stored for; custom colours are kept per theme. */
enum class BubbleTheme {
    Light,
    Dark,
    Amoled,
    ;

    companion object {
        /** The bubble theme in effect for [themeMode]; System picks by [isDark]. */
        fun resolve(themeMode: ThemeMode, isDark: Boolean): BubbleTheme =
            when (themeMode) {
                ThemeMode.Light -> Light
                ThemeMode.Dark -> Dark
                ThemeMode.Amoled -> Amoled
                ThemeMode.System -> if (isDark) Dark else Light
            }
    }
}

/** Which bubbles a colour applies to: the user's own or everyone else's. */
enum class BubbleSide {
    Mine,
    Other,
}
