package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

open class Marmot : Disposable, AutoCloseable, MarmotInterface {

    /**
     * This counts callers currently using pointer. Zero marks the object as destroyed.
     */
    private val callCounter: AtomicLong
    private val pointer: Pointer
    /**
     * This is invoked from callWithPointer when the last holder releases the count.
     */
    private val cleanable: UniffiCleaner.Cleanable

    /**
     * Reply to a specific message by id.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `replyToMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String, `text`: kotlin.String): SendSummaryFfi {
        // The poll, complete and free steps must use the variant matching how the result crosses
        // the boundary. Records such as SendSummaryFfi arrive as a RustBuffer and are lifted from
        // it, so the rust_buffer variants are used here. Errors reported in the call status are
        // mapped through MarmotKitException.ErrorHandler.
        return uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_reply_to_message(
                    it,
                    FfiConverterString.lower(accountRef),
                    FfiConverterString.lower(groupIdHex),
                    FfiConverterString.lower(targetMessageId),
                    FfiConverterString.lower(text),
                )
            },
            { future, callback, continuation ->
                UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation)
            },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeSendSummaryFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }
    

    /**
     * Republish the account's key package.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `republishKeyPackage`(`accountRef`: kotlin.String): kotlin.ULong  {
        // A ULong result crosses as u64, so the u64 poll, complete and free variants are used.
        return uniffiRustCallAsync(
                callWithPointer {
                    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_republish_key_package`(
                        it,
                        
                        FfiConverterString.lower(`accountRef`),
                        
                    )
                },
                { future, callback, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_u64(future, callback, continuation)
                },
                { future, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_u64(future, continuation)
                },
                { future ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_u64(future)
                },
                // lift function
                { FfiConverterULong.lift(it) },
                // Error FFI converter
                MarmotKitException.ErrorHandler,
                
            )
    }
    

    /**
     * Manually re-run group convergence.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `retryGroupConvergence`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SendSummaryFfi  {
        return uniffiRustCallAsync(
                callWithPointer {
                    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_retry_group_convergence`(
                        it,
                        
                        FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),
                        
                    )
                },
                { future, callback, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation)
                },
                { future, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation)
                },
                { future ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future)
                },
                // lift function
                { FfiConverterTypeSendSummaryFfi.lift(it) },
                // Error FFI converter
                MarmotKitException.ErrorHandler,
                
            )
    }
    

    /**
     * Manually retry hydrating a locally-quarantined group.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `retryHydrateQuarantinedGroup`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.Boolean  {
        // A Boolean result crosses as an i8 and is turned back into a Boolean by
        // FfiConverterBoolean.
        return uniffiRustCallAsync(
                callWithPointer {
                    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_retry_hydrate_quarantined_group`(
                        it,
                        
                        FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),
                        
                    )
                },
                { future, callback, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_i8(future, callback, continuation)
                },
                { future, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_i8(future, continuation)
                },
                { future ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_i8(future)
                },
                // lift function
                { FfiConverterBoolean.lift(it) },
                // Error FFI converter
                MarmotKitException.ErrorHandler,
                
            )
    }
    

    /**
     * Reveal the nsec of the given account. Synchronous call.
     */
    @Throws(MarmotKitException::class)override fun `revealNsec`(`accountRef`: kotlin.String): kotlin.String {
        // This call is synchronous and blocks the calling thread until the native side returns.
        // Lifting wraps callWithPointer, so the string is converted after the call count has
        // already been released.
        return  FfiConverterString.lift(
    callWithPointer {
    // The native function writes its outcome into _status. An error status is raised as
    // MarmotKitException instead of being lifted as a string.
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_reveal_nsec(
        it,
        FfiConverterString.lower(`accountRef`),
        _status)
}
    }
    )
    }
    

    /**
     * Securely delete expired messages from local storage.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `secureDeleteExpired`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SecureDeleteExpiredResultFfi  {
        return uniffiRustCallAsync(
                callWithPointer {
                    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_secure_delete_expired`(
                        it,
                        
                        FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),
                        
                    )
                },
                { future, callback, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation)
                },
                { future, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation)
                },
                { future ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future)
                },
                // lift function
                { FfiConverterTypeSecureDeleteExpiredResultFfi.lift(it) },
                // Error FFI converter
                MarmotKitException.ErrorHandler,
                
            )
    }
    

    /**
     * Self-demote the active admin from a group.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `selfDemoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SendSummaryFfi  {
        return uniffiRustCallAsync(
                callWithPointer {
                    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_self_demote_admin`(
                        it,
                        
                        FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),
                        
                    )
                },
                { future, callback, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation)
                },
                { future, continuation ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation)
                },
                { future ->
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future)
                },
                // lift function
                { FfiConverterTypeSendSummaryFfi.lift(it) },
                // Error FFI converter
                MarmotKitException.ErrorHandler,
                
            )
    }

    /**
     * Keeps the native object alive for the duration of block. Each call holds one count, and
     * whichever holder drops the count to zero releases the native side through cleanable.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Increment the call counter so the object stays alive during the call.
        while (true) {
            val c = callCounter.get()
            if (c == 0L) {
                // Zero means every holder has let go and the native side may already be released,
                // so no new call may start.
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops the increment before it could wrap around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            // A compare-and-set loop is used instead of incrementAndGet so a counter already at
            // zero is never raised back to one. If another thread changes the count first, the
            // loop re-reads it and tries again.
            if (callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        }
        try {
            return block(uniffiClonePointer())
        } finally {
            // This decrements the call counter.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * The numbered helpers below are the poll, complete, free and lift steps for
     * replaceEncryptedMediaBlobEndpoints, in the order uniffiRustCallAsync takes them.
     */
    companion object {
        

                
                internal fun `replaceEncryptedMediaBlobEndpointsLambda1`(
                    `future`: Long,
                    `callback`: UniffiRustFutureContinuationCallback,
                    `continuation`: Long,
                ) {
                    // This uses the rust_buffer variant, matching the SendSummaryFfi result lifted
                    // in the fourth helper.
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation)
                }

                internal fun `replaceEncryptedMediaBlobEndpointsLambda2`(
                    `future`: Long,
                    uniffiRustCallStatus: UniffiRustCallStatus,
                ): RustBuffer.ByValue {
                    return UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, uniffiRustCallStatus)
                }

                internal fun `replaceEncryptedMediaBlobEndpointsLambda3`(future: Long) =
                    UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future)

                internal fun `replaceEncryptedMediaBlobEndpointsLambda4`(lift: RustBuffer.ByValue): SendSummaryFfi =
                    FfiConverterTypeSendSummaryFfi.lift(lift)
            
    }
}
