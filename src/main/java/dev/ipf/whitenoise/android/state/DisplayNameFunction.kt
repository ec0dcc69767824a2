/*
 * Exposes the app state's displayName function as a reusable lambda.
 */
package dev.ipf.whitenoise.android.state

internal fun WhiteNoiseAppState.displayNameResolver(): (String) -> String = this::displayName
