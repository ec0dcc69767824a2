package dev.ipf.marmotkit

/**
 * Cleanup hook: a task is tied to an object's lifetime, and the returned Cleanable runs it on
 * request.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * The cleanUpTask should not capture value itself, or the object can stay reachable and never
     * be cleaned.
     */
    fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): Cleanable

    companion object
}

// Objects are released through the Android system cleaner, whose thread runs each registered task
// once its object has become unreachable.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner = AndroidSystemCleaner()
