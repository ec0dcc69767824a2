/*
 * Shortens this string through the app state's shortNpub, written as a receiver call.
 */
package dev.ipf.whitenoise.android.state

fun String.shortNpubOf(appState: WhiteNoiseAppState): String = appState.shortNpub(this)
