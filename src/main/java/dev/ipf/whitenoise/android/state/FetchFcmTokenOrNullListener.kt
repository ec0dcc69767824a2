package dev.ipf.whitenoise.android.state

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes [continuation] with the FCM token, or null when the task failed. */
internal class FetchFcmTokenOrNullListener(
    private val continuation: CancellableContinuation<String?>,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // The continuation may already be cancelled, and resuming a cancelled or already resumed
        // continuation must be avoided.
        if (continuation.isActive) {
            // Failure yields null rather than an exception, so callers treat a missing token as
            // absent.
            continuation.resume(if (task.isSuccessful) task.result else null)
        }
    }
}
