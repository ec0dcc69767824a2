// Stand-in for androidx.work.ListenableWorker, CoroutineWorker and WorkerParameters (part of
// Google's AndroidX WorkManager library, which is not on Maven Central): only the members the app
// calls. WorkManager (beside this file) creates and runs the workers.
package androidx.work

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** What one run of a worker gets: its input and how many runs came before. */
class WorkerParameters internal constructor(
    internal val inputData: Data,
    internal val runAttemptCount: Int,
)

abstract class ListenableWorker(appContext: Context, private val params: WorkerParameters) {
    val applicationContext: Context = appContext.applicationContext ?: appContext
    val inputData: Data get() = params.inputData
    val runAttemptCount: Int get() = params.runAttemptCount

    /** Runs the work on the calling thread to its end. */
    internal abstract fun runToResult(): Result

    /** How a run of work ended. */
    abstract class Result internal constructor() {
        internal class Success : Result()
        internal class Failure : Result()
        internal class Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun failure(): Result = Failure()
            @JvmStatic fun retry(): Result = Retry()
        }
    }
}

/** A worker whose work is a suspend function, run off the main thread. */
abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result

    override fun runToResult(): Result = runBlocking(Dispatchers.Default) { doWork() }
}
