// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity:activity, Android-only).
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    /** Starts the request for [input]; the result arrives at the callback the launcher was registered with. */
    abstract fun launch(input: I)

    /** Drops the callback; a result that arrives later is ignored. */
    abstract fun unregister()
}
