/*
 * JNA structure pairing a Long handle with an optional free callback. Both fields default to zero
 * and null.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

/**
 * FieldOrder fixes the native memory layout, so handle must stay first and free second.
 */
@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField internal var handle: Long = 0.toLong(),
    @JvmField internal var free: UniffiForeignFutureFree? = null,
) : Structure() {
    /**
     * Copies both fields from another instance into this one.
     */
    internal fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }

    /**
     * By-value subclass, used where the structure itself is passed or returned rather than a
     * pointer to it.
     */
    internal class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureFree? = null,
    ) : UniffiForeignFuture(handle, free),
        Structure.ByValue
}
