// Stand-in for androidx.work.WorkManager and OneTimeWorkRequest (part of Google's AndroidX
// WorkManager library, which is not on Maven Central): only the members the app calls. Enqueued
// work runs on one background thread of this process; a worker is made through its
// (Context, WorkerParameters) constructor as the real library does, and a run that asks to retry
// runs again after an exponential backoff, like the library's default policy but from 100 ms
// (capped at 10 s) instead of 30 s. Nothing persists across process death.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** A piece of work to run once. */
class OneTimeWorkRequest private constructor(
    internal val workerClass: Class<out ListenableWorker>,
    internal val inputData: Data,
) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var inputData = Data.EMPTY

        fun setInputData(data: Data): Builder = apply { inputData = data }
        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, inputData)
    }
}

class WorkManager private constructor(private val context: Context) {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "WorkManager").apply { isDaemon = true }
    }

    /**
     * Returns nothing here, while WorkManager returns an Operation.
     */
    fun enqueue(request: OneTimeWorkRequest) {
        executor.execute { run(request, attempt = 0) }
    }

    private fun run(request: OneTimeWorkRequest, attempt: Int) {
        // A worker that cannot be made or throws counts as failed, as in the real library.
        val result = runCatching {
            request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData, attempt))
                .runToResult()
        }.getOrElse { ListenableWorker.Result.failure() }
        if (result is ListenableWorker.Result.Retry) {
            val delayMs = (BACKOFF_START_MS shl attempt.coerceAtMost(16)).coerceAtMost(BACKOFF_MAX_MS)
            executor.schedule({ run(request, attempt + 1) }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    companion object {
        private const val BACKOFF_START_MS = 100L
        private const val BACKOFF_MAX_MS = 10_000L
        private var instance: WorkManager? = null

        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
