/*
 * Keeps reading notification updates for as long as the scope is active, reopening the
 * subscription after it ends or fails. Each update goes to postAfterNotificationAvatarPreWarm with
 * a pre-warm step and a step that posts the update with avatars. The subscription is always closed
 * before the loop waits and retries.
 */
package dev.ipf.whitenoise.android.state

import android.util.Log
import dev.ipf.whitenoise.android.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.runNotificationListener(state: WhiteNoiseAppState) {
    var backoffMillis = 1_000L
    while (isActive) {
        try {
            val subscription = state.marmotIo { openNotificationsSubscription() }
            try {
                while (isActive) {
                    // A null update ends this subscription, so it is closed and reopened after the
                    // wait.
                    val update = state.marmotIo { subscription.nextNotificationUpdate() } ?: break
                    // Any received update resets the wait, so only repeated failures or ends make
                    // it longer.
                    backoffMillis = 1_000L
                    postAfterNotificationAvatarPreWarm(
                        { state.preWarmNotificationUpdate(update) },
                        { avatars -> state.postNotificationUpdateWithAvatars(update, avatars) },
                    )
                }
            } finally {
                // Release the subscription even while the listener is being cancelled; failures here are ignored.
                runCatching {
                    withContext(NonCancellable + Dispatchers.IO) {
                        closeNotificationsSubscription(subscription)
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the scope stops instead of logging and retrying.
            throw error
        } catch (error: Throwable) {
            // Release builds log only the exception class, never its message.
            if (BuildConfig.DEBUG) {
                Log.e("DMAppState", "notification listener error; retrying in ${backoffMillis}ms: ${error.readableMessage()}", error)
            } else {
                Log.e("DMAppState", "operation failed: ${error.javaClass.simpleName}")
            }
        }
        if (!isActive) break
        delay(backoffMillis)
        backoffMillis = nextRetryBackoffMillis(backoffMillis, 60_000L)
    }
}
