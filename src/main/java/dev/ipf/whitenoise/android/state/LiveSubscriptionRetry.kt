package dev.ipf.whitenoise.android.state

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// First wait after a failed or ended live subscription attempt.
internal const val LIVE_SUBSCRIPTION_INITIAL_RETRY_DELAY_MS = 500L

// The waits between attempts double up to this cap.
internal const val LIVE_SUBSCRIPTION_MAX_RETRY_DELAY_MS = 30_000L

/**
 * A teardown request for [requestedAccountRef] closes the live subscriptions only when they belong
 * to that account; a null request tears down whatever account is bound. Nothing bound means
 * nothing to tear down.
 */
internal fun shouldTeardownLiveSubscriptionsForAccount(
    requestedAccountRef: String?,
    accountRef: String?,
    boundAccountRef: String?,
): Boolean {
    val bound = accountRef ?: boundAccountRef ?: return false
    return requestedAccountRef == null || requestedAccountRef == bound
}

/**
 * The bind job is cancelled and joined only when it is a different job from the caller's:
 * joining the job the caller runs in would never return.
 */
internal fun shouldCancelLiveSubscriptionJob(job: Job?, callerJob: Job?): Boolean =
    job != null && job !== callerJob

/** Live subscriptions for [accountRef] are retried only while that account is still bound. */
internal fun shouldRetryLiveSubscriptionForAccount(accountRef: String, boundAccountRef: String?): Boolean =
    accountRef == boundAccountRef

/**
 * An attempt that streamed at least one live update was a working connection, so the next wait
 * starts again from the initial delay; otherwise the current (growing) delay is kept.
 */
internal fun liveSubscriptionRetryDelayMillisAfterAttempt(currentDelayMillis: Long, receivedLiveUpdate: Boolean): Long =
    if (receivedLiveUpdate) LIVE_SUBSCRIPTION_INITIAL_RETRY_DELAY_MS else currentDelayMillis

/** Doubles the wait before the next live subscription attempt, up to the cap. */
internal fun nextLiveSubscriptionRetryDelayMillis(currentDelayMillis: Long): Long =
    nextRetryBackoffMillis(currentDelayMillis, LIVE_SUBSCRIPTION_MAX_RETRY_DELAY_MS)

/** Shared exponential backoff: doubles [currentMillis] without going past [capMillis]. */
internal fun nextRetryBackoffMillis(currentMillis: Long, capMillis: Long): Long =
    (currentMillis * 2).coerceAtMost(capMillis)

/**
 * Runs both live subscription collectors in [scope] and returns as soon as the first one ends;
 * the other one is then cancelled and joined. A collector that throws fails [scope], so the
 * caller's retry loop sees the error.
 */
internal suspend fun runUntilFirstLiveSubscriptionEnds(
    scope: CoroutineScope,
    first: suspend CoroutineScope.() -> Unit,
    second: suspend CoroutineScope.() -> Unit,
) {
    val firstEnded = CompletableDeferred<Unit>()
    val jobs =
        listOf(first, second).map { collector ->
            scope.launch {
                try {
                    collector()
                } finally {
                    firstEnded.complete(Unit)
                }
            }
        }
    try {
        firstEnded.await()
    } finally {
        jobs.forEach { it.cancel() }
        // Joined without cancellation so a cancelled caller still waits for both collectors.
        withContext(NonCancellable) { jobs.joinAll() }
    }
}

/**
 * Starts the attempt's own jobs ([attemptJobs] launches into the attempt scope), then runs the two
 * live subscriptions until the first ends. Everything the attempt launched is cancelled with it.
 */
internal suspend fun runUntilFirstLiveSubscriptionEndsWithAttemptJobs(
    attemptJobs: suspend CoroutineScope.() -> Unit,
    first: suspend CoroutineScope.() -> Unit,
    second: suspend CoroutineScope.() -> Unit,
) {
    coroutineScope {
        attemptJobs()
        runUntilFirstLiveSubscriptionEnds(this, first, second)
        coroutineContext.cancelChildren()
    }
}
