/*
 * Exposes WhiteNoiseAppState's displayName lookup as a plain (String) -> String function value.
 */
package dev.ipf.whitenoise.android.state

internal class DisplayNameReference(
    private val appState: WhiteNoiseAppState,
) : (String) -> String {
    override fun invoke(name: String): String = appState.displayName(name)
}
