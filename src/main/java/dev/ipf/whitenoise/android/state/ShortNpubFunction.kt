/*
 * Wraps shortNpub in a function value so callers can pass it as a (String) -> String.
 */
package dev.ipf.whitenoise.android.state

internal fun WhiteNoiseAppState.shortNpubFunction(): (String) -> String = { npub ->
    shortNpub(npub)
}
