// Stand-in for com.google.android.gms.tasks (Google Play services "tasks", which is not on Maven
// Central): only the members the app calls. Listeners run on the main thread, as in the real library.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/** The eventual result of an asynchronous call. */
abstract class Task<T> {
    abstract val isSuccessful: Boolean

    /** The result; IllegalStateException before completion or after a failure. */
    abstract val result: T

    abstract fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T>
}

/** Completes a [Task] once, with a result. */
class TaskCompletionSource<T> {
    private val lock = Any()
    private var done = false
    private var value: T? = null
    private val listeners = ArrayList<OnCompleteListener<T>>()

    val task: Task<T> = object : Task<T>() {
        // This stub has no failure or cancellation, so a completed task is always successful.
        override val isSuccessful: Boolean get() = synchronized(lock) { done }

        @Suppress("UNCHECKED_CAST")
        override val result: T
            get() = synchronized(lock) {
                check(done) { "Task is not yet complete" }
                value as T
            }

        override fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
            val runNow = synchronized(lock) {
                if (!done) listeners += listener
                done
            }
            if (runNow) post(listener)
            return this
        }
    }

    fun setResult(result: T) {
        val toNotify = synchronized(lock) {
            check(!done) { "Task is already complete" }
            done = true
            value = result
            listeners.toList().also { listeners.clear() }
        }
        toNotify.forEach(::post)
    }

    private fun post(listener: OnCompleteListener<T>) {
        Handler(Looper.getMainLooper()).post { listener.onComplete(task) }
    }
}
