/*
 * Wraps a native timeline messages subscription handle and exposes two suspending reads, two
 * suspending paginations and a blocking snapshot. Every method goes through callWithPointer, which
 * raises a shared call counter, hands a cloned pointer to the native function and lowers the
 * counter afterwards. The async methods then drive the returned future through uniffiRustCallAsync
 * with poll, complete and free callbacks and a lift converter. The counter starts at 1 for the
 * owner; destroy or close removes that share, and whichever decrement reaches zero runs the
 * cleanable, which frees the native object.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class TimelineMessagesSubscription : 
    Disposable,
    AutoCloseable,
    TimelineMessagesSubscriptionInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The clean action holds the pointer, so cleanable.clean(), run when the call counter
        // reaches zero, frees the native object.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Any attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The pointer property is already null here, so the registered clean action frees nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    companion object {
    }
    
    // Null only for instances built from NoPointer.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Counts the owner's share plus in-flight calls, e.g. 1 idle and 2 during one call; if destroy
    // runs meanwhile it drops to 1, and that call's finally takes it to 0 and triggers cleanup.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Synchronized only serializes close calls; the compareAndSet in destroy already turns
    // repeated close or destroy calls into no-ops.
    @Synchronized
    override fun close() {
        this.destroy()
    }
            
    internal inline fun <R> callWithPointer(block: (Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the cleanable has already run, so the native object may be gone and the
            // call must not proceed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Rejecting Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiClonePointer, not the stored pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }
        
    
    /**
     * @suppress
     */
    fun uniffiClonePointer(): Pointer {
        // The !! makes this throw NullPointerException for NoPointer instances, so every method
        // fails on them.
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_clone_timelinemessagessubscription(pointer!!, status)
        }
    }

    
    // callWithPointer wraps only the synchronous call that creates the native future, so the
    // counter drops back once the future handle is returned, before it is awaited. A null result
    // passes through the optional converter.
    override suspend fun next(): TimelinePageFfi? {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr -> UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_next(
                    thisPtr,
                ) },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalTypeTimelinePageFfi.lift(it) },
            // Error FFI converter
            UniffiNullRustCallStatusErrorHandler,
        )
    }
    
    // Same flow as next, with the buffer lifted through the optional update converter, so null
    // stays null.
    override suspend fun nextUpdate(): TimelineSubscriptionUpdateFfi? {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr -> UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_next_update(
                    thisPtr,
                ) },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalTypeTimelineSubscriptionUpdateFfi.lift(it) },
            // Error FFI converter
            UniffiNullRustCallStatusErrorHandler,
        )
    }
    
    // The count is lowered to its FFI form first; failures in the call status become
    // MarmotKitException through its ErrorHandler.
    @Throws(MarmotKitException::class)
    override suspend fun paginateBackwards(count: UInt): TimelinePageFfi {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr -> UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_paginate_backwards(
                    thisPtr,
                    FfiConverterUInt.lower(count),
                ) },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeTimelinePageFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler
        )
    }
    
    // Mirrors paginateBackwards with the forward native method; the non-null page is lifted with
    // the plain converter.
    @Throws(MarmotKitException::class)
    override suspend fun paginateForwards(count: UInt): TimelinePageFfi {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr -> UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_paginate_forwards(
                    thisPtr,
                    FfiConverterUInt.lower(count),
                ) },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeTimelinePageFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler
        )
    }
    
    // Here the whole native call runs inside callWithPointer, so the counter stays raised until
    // the buffer returns; lifting happens after release.
    override fun snapshot(): TimelinePageFfi? {
        return FfiConverterOptionalTypeTimelinePageFfi.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_snapshot(it,  _status)
}
})
    }
    

    // As a nested, non-inner class it keeps only the pointer and no reference to the subscription.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, as in the NoPointer case, skips the native free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_free_timelinemessagessubscription(ptr, status)
                }
            }
        }
    }
}
