/*
 * Calls ensureNotificationRuntimeStarted on the application's appState, then reports the work as
 * succeeded.
 */
package dev.ipf.whitenoise.android.notifications

import androidx.work.ListenableWorker
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import kotlinx.coroutines.coroutineScope

internal suspend fun completedReplyResult(
    application: WhiteNoiseApplication,
): ListenableWorker.Result {
    coroutineScope {
        val appState = application.appState
        appState.ensureNotificationRuntimeStarted()
    }
    // Reached only if the call above returns normally; an exception from it propagates instead of
    // producing success.
    return ListenableWorker.Result.success()
}
