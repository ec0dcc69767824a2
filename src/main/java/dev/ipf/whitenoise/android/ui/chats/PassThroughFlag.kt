package dev.ipf.whitenoise.android.ui.chats

// Identity function over a boolean.
internal suspend fun passThroughFlag(flag: Boolean): Boolean = flag
