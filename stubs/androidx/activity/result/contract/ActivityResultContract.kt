// Stand-in for androidx.activity.result.contract.ActivityResultContract (androidx.activity:activity, Android-only):
// turns an input into the Intent to start, and the returned result code + data into the output.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /** An answer known without starting anything (e.g. a permission already granted), or null. */
    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null

    class SynchronousResult<T>(val value: T)
}
