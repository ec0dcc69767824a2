package dev.ipf.marmotkit

import com.sun.jna.Pointer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

interface EventsSubscriptionInterface {
    suspend fun `next`(): MarmotEventFfi?

    companion object
}

/**
 * Stream of runtime events of all accounts; next() returns null once the subscription has ended.
 *
 * The native handle is freed once the call counter drops to zero, either from destroy() or from
 * the last in-flight call after destroy().
 */
open class EventsSubscription :
    Disposable,
    AutoCloseable,
    EventsSubscriptionInterface
{

    // Takes ownership of pointer: the cleaner frees it later, so the caller must not free it as
    // well.
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The cleaner frees the handle if this object is garbage collected without destroy() or
        // close() being called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Any attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer the clean action does nothing, and uniffiClonePointer fails on
        // pointer!!.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    companion object {
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes destroy() remove the owner's count only once, because a second decrement could free
    // the handle under an in-flight call.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the owner's reference; each in-flight call adds one, destroy() removes the
    // owner's one.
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

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // 0 means destroy() has run and no call is left, so the handle may already be freed.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // After destroy(), the last in-flight call frees the handle here rather than
                // destroy().
                cleanable.clean()
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_clone_eventssubscription(pointer!!, status)
        }
    }

    /**
     * Waits for the next event; null once the subscription has ended.
     */
    override suspend fun `next`(): MarmotEventFfi? {
        // The count covers only the creation of the future, not the wait for it. With
        // UniffiNullRustCallStatusErrorHandler, no MarmotKitException is declared.
        return uniffiRustCallAsync(
            callWithPointer { thisPtr -> UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_eventssubscription_next(
                    thisPtr,
                ) },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalTypeMarmotEventFfi.lift(it) },
            // Error FFI converter
            UniffiNullRustCallStatusErrorHandler,
        )
    }

    // Holds only the pointer and not the subscription, so the cleaner can still collect the
    // subscription; a null pointer (NoPointer) is skipped.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_free_eventssubscription(ptr, status)
                }
            }
        }
    }
}
