/*
 * Calls ensureNotificationRuntimeStarted on the application's appState inside a coroutine scope
 * and returns nothing.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.WhiteNoiseApplication
import kotlinx.coroutines.coroutineScope

internal suspend fun doWork(
    application: WhiteNoiseApplication,
) {
    coroutineScope {
        val appState = application.appState
        appState.ensureNotificationRuntimeStarted()
    }
}
