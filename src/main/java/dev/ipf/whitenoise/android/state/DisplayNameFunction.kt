package dev.ipf.whitenoise.android.state

/**
 * Returns a bound reference, so the resolver keeps this state alive while held.
 */
private fun WhiteNoiseAppState.displayNameResolver(): (String) -> String = this::displayName
