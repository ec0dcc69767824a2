/*
 * Creates a group named after the current time in seconds and returns createGroup's string result.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.createDiagnosticGroup(account: String): String {
    // Integer division drops the milliseconds, so 12345 ms becomes 12.
    val timestamp = System.currentTimeMillis() / 1_000L
    return createGroup(account, "diagnostic-$timestamp", emptyList(), null)
}
