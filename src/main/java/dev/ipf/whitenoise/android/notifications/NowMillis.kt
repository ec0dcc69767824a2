/*
 * Wraps the system wall clock as a plain () -> Long function.
 */
package dev.ipf.whitenoise.android.notifications

/**
 * System-clock reader.
 */
internal object NowMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
