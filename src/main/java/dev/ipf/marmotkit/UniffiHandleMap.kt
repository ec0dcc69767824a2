package dev.ipf.marmotkit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

// Maps `Long` handles to instances of type `T`, so that objects can be passed
// across the FFI as opaque handles.
//
// A ConcurrentHashMap is used so the map can be accessed from different threads.
internal class UniffiHandleMap<T: Any> {
    /**
     * Concurrent map, because handles may be inserted and removed from different threads.
     */
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    val size: Int
        get() = map.size

    fun insert(obj: T): Long {
        // Handles start at 0 and only grow, so a removed handle is never reused by a later insert.
        val handle = counter.getAndAdd(1)
        map.put(handle, obj)
        return handle
    }

    // Get an object from the handle map
    // Throws an InternalException if the handle isn't in the handle map.
    fun get(handle: Long): T {
        // Lookup leaves the entry in place, so the same handle can be read many times until it is
        // removed.
        return map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
    }

    // Remove an object, return it, or throw an exception if the handle is not in the map.
    // Throws an InternalException if the handle isn't in the handle map.
    @Throws(InternalException::class)
    fun remove(handle: Long): T {
        // Removal hands back ownership, and a second remove of the same handle throws.
        return map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
    }
}
