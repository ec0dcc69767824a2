package dev.ipf.marmotkit

import android.system.SystemCleaner
import java.lang.ref.Cleaner

internal class AndroidSystemCleaner : UniffiCleaner {
    val cleaner: Cleaner =
        SystemCleaner
            .cleaner()

    /**
     * Cleanup runs on the shared system cleaner thread once value becomes unreachable; cleanUpTask
     * must not reference value.
     */
    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = AndroidSystemCleanable(cleaner.register(value, cleanUpTask))
}

// Adapts the platform cleaner's handle to UniffiCleaner.Cleanable; clean() runs the task at most
// once, however often it is called.
internal class AndroidSystemCleanable(
    private val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
