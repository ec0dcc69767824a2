package dev.ipf.whitenoise.android.ui.chats

// Identity function over a boolean.
private suspend fun passThroughFlag(flag: Boolean): Boolean = flag
