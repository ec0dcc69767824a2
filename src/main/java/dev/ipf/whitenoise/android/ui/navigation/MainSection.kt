package dev.ipf.whitenoise.android.ui.navigation

/**
 * The top-level sections of the shell. Saved by name, so renaming an entry drops a saved
 * selection back to Chats.
 */
enum class MainSection { Chats, Settings, Diagnostics }
