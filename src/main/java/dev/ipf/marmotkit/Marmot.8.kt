package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

/**
 * Exposes the same methods as Marmot, so callers can depend on the interface rather than the
 * native-backed class.
 */
interface MarmotInterface {
    
    @Throws(MarmotKitException::class)
    suspend fun `refreshProfile`(`accountIdHex`: kotlin.String, `relays`: List<kotlin.String>)
    
    @Throws(MarmotKitException::class)
    suspend fun `registerExternalSigner`(`accountRef`: kotlin.String, `signer`: ExternalAccountSignerFfi)
    
    suspend fun `relayHealth`(): RelayHealthFfi
    
    @Throws(MarmotKitException::class)
    fun `relayTelemetrySettings`(): RelayTelemetrySettingsFfi
    
    
    @Throws(MarmotKitException::class)
    suspend fun `removeAccount`(`accountRef`: kotlin.String)
    
    @Throws(MarmotKitException::class)
    suspend fun `removeMembers`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: List<kotlin.String>): SendSummaryFfi
    
    @Throws(MarmotKitException::class)
    suspend fun `removeMembersDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: List<kotlin.String>): GroupMutationResultFfi
    
    @Throws(MarmotKitException::class)
    suspend fun `replaceEncryptedMediaBlobEndpoints`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `endpoints`: List<AppBlobEndpointFfi>): SendSummaryFfi
    
    
}
/**
 * Wraps a native Marmot handle. The handle is freed once close() or destroy() has been called and
 * no callWithPointer call is still running, so calls made after close throw IllegalStateException.
 */
open class Marmot: Disposable, AutoCloseable, MarmotInterface {

    /**
     * @suppress
     */
    internal constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Only used for tests. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // pointer is already null here, so the registered action frees nothing when it runs.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: kotlinx.atomicfu.AtomicBoolean = kotlinx.atomicfu.atomic(false)
    /**
     * Starts at 1 for the object's own reference. Each running call adds one, and the native
     * handle is freed only when the count reaches 0.
     */
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means the handle has been, or is being, freed. Incrementing from 0
            // would revive a freed pointer, so the call is refused instead.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Guards c + 1 from wrapping to Long.MIN_VALUE, which would break the zero test used
            // to decide when to free.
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
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // Null only for the NoPointer constructor, so a fake object never calls the native
            // free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_free_marmot(ptr, status)
                }
            }
        }
    }

    
    

    
    /**
     * A void future: the result carries no value, so the lift always yields Unit. Native errors
     * arrive as MarmotKitException through ErrorHandler.
     */
    @Throws(MarmotKitException::class)override suspend fun `refreshProfile`(`accountIdHex`: kotlin.String, `relays`: List<kotlin.String>)
            = uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_refresh_profile(
                    it,
                    FfiConverterString.lower(`accountIdHex`),FfiConverterSequenceString.lower(`relays`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        MarmotKitException.ErrorHandler,
        
    )
    

    
    
    @Throws(MarmotKitException::class)override suspend fun `registerExternalSigner`(`accountRef`: kotlin.String, `signer`: ExternalAccountSignerFfi)
            = uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_register_external_signer(
                    it,
                    FfiConverterString.lower(`accountRef`),FfiConverterTypeExternalAccountSignerFfi.lower(`signer`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        MarmotKitException.ErrorHandler,
        
    )
    

    
    
    /**
     * Uses the null error handler, unlike the other methods, so no MarmotKitException is mapped
     * for this call. The result is a buffer lifted into RelayHealthFfi.
     */
    override suspend fun `relayHealth`(): RelayHealthFfi
            = uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_relay_health(
                    it,
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeRelayHealthFfi.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
        
    )
    

    
    /**
     * The only blocking call here. It runs on the caller's thread, and the counter is held for the
     * whole native call.
     */
    @Throws(MarmotKitException::class)override fun `relayTelemetrySettings`(): RelayTelemetrySettingsFfi {
            return FfiConverterTypeRelayTelemetrySettingsFfi.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_relay_telemetry_settings(
        it,  _status)
}
    }
    )
    }
    

    
    
    @Throws(MarmotKitException::class)override suspend fun `removeAccount`(`accountRef`: kotlin.String)
            = uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_remove_account(
                    it,
                    FfiConverterString.lower(`accountRef`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        MarmotKitException.ErrorHandler,
        
    )
    

    
    
    /**
     * Takes the same arguments as removeMembersDetailed but lifts the result into SendSummaryFfi
     * instead of GroupMutationResultFfi.
     */
    @Throws(MarmotKitException::class)override suspend fun `removeMembers`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: List<kotlin.String>): SendSummaryFfi
            = uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_remove_members(
                    it,
                    FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),FfiConverterSequenceString.lower(`memberRefs`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSendSummaryFfi.lift(it) },
        
        // Error FFI converter
        MarmotKitException.ErrorHandler,
        
    )
    

    
    
    @Throws(MarmotKitException::class)override suspend fun `removeMembersDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: List<kotlin.String>): GroupMutationResultFfi
            = uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_remove_members_detailed(
                    it,
                    FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),FfiConverterSequenceString.lower(`memberRefs`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeGroupMutationResultFfi.lift(it) },
        
        // Error FFI converter
        MarmotKitException.ErrorHandler,
        
    )
    

    
    
    @Throws(MarmotKitException::class)override suspend fun `replaceEncryptedMediaBlobEndpoints`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `endpoints`: List<AppBlobEndpointFfi>): SendSummaryFfi
            = uniffiRustCallAsync(
        callWithPointer {
            // The endpoints list is lowered as one sequence, so an empty list is still sent as a
            // value.
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_replace_encrypted_media_blob_endpoints(
                    it,
                    FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),FfiConverterSequenceTypeAppBlobEndpointFfi.lower(`endpoints`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSendSummaryFfi.lift(it) },
        
        // Error FFI converter
        MarmotKitException.ErrorHandler,
        
    )
    

    
    
    
}
