package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

/**
 * Handle to a native object. Every method borrows the native pointer through callWithPointer, so
 * the object cannot be freed while a call is still using it.
 */
open class Marmot : Disposable, AutoCloseable, MarmotInterface
{

    // Counts the holders of the native pointer. Zero means it has been destroyed, and any further
    // call is refused.
    private val callCounter: AtomicLong
    private val pointer: Pointer?
    private val cleanable: UniffiCleaner.Cleanable

    // Runs block with the pointer while holding one count, and drops that count afterwards even if
    // block throws.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // The compare-and-set loop re-reads the counter whenever another thread changed it
            // between get and set, so a call can never be admitted after it has reached zero.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops before c + 1 would wrap to a negative value, which would break the zero check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The pointer is only valid inside block. Keeping it after block returns bypasses the
            // counter.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaching zero here means this call was the last holder after a destroy. The
                // native object is then released now, not while block was running.
                cleanable.clean()
            }
        }
    }

    
    // The poll, complete and free functions must match the result type: the pointer variants for
    // object results like this one, and the rust_buffer variants for record results. The three
    // must also come from the same family.
    @Throws(MarmotKitException::class)override suspend fun `subscribeGroupState`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, ): GroupStateSubscription {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_subscribe_group_state(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_pointer(future) },
            // lift function
            { FfiConverterTypeGroupStateSubscription.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }

    
    // A null groupIdHex or limit is passed as an absent value through the optional converters,
    // rather than as an empty string or zero.
    @Throws(MarmotKitException::class)override suspend fun `subscribeMessages`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String?, `limit`: kotlin.UInt?, ): MessagesSubscription {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_subscribe_messages(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),FfiConverterOptionalString.lower(`groupIdHex`),FfiConverterOptionalUInt.lower(`limit`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_pointer(future) },
            // lift function
            { FfiConverterTypeMessagesSubscription.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }

    
    @Throws(MarmotKitException::class)override suspend fun `subscribeNotifications`(): NotificationsSubscription {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_subscribe_notifications(
                    thisPtr,
                    
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_pointer(future) },
            // lift function
            { FfiConverterTypeNotificationsSubscription.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }

    
    @Throws(MarmotKitException::class)override suspend fun `subscribeTimelineMessages`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String?, `limit`: kotlin.UInt?, ): TimelineMessagesSubscription {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_subscribe_timeline_messages(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),FfiConverterOptionalString.lower(`groupIdHex`),FfiConverterOptionalUInt.lower(`limit`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_pointer(future) },
            // lift function
            { FfiConverterTypeTimelineMessagesSubscription.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }

    
    // A synchronous call. A native error reported through uniffiRustCallStatus is thrown as
    // MarmotKitException, so an error is never lifted as a String.
    @Throws(MarmotKitException::class)override fun `telemetryInstallId`(): kotlin.String {
        return FfiConverterString.lift(
            callWithPointer {
                uniffiRustCallWithError(MarmotKitException.ErrorHandler) { uniffiRustCallStatus: UniffiRustCallStatus ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_telemetry_install_id(
                        it, uniffiRustCallStatus)
                }
            })
    }
    

    @Throws(MarmotKitException::class)override fun `timelineMessages`(`accountRef`: kotlin.String, `query`: TimelineMessageQueryFfi): TimelinePageFfi {
        return FfiConverterTypeTimelinePageFfi.lift(
            callWithPointer {
            uniffiRustCallWithError(MarmotKitException.ErrorHandler) { uniffiRustCallStatus: UniffiRustCallStatus ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_timeline_messages(
                    it, 
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterTypeTimelineMessageQueryFfi.lower(`query`),
                    uniffiRustCallStatus)
                }
            }
        )
    }
    

    
    // Returns a record, so it uses the rust_buffer future functions and lifts the result with
    // FfiConverterTypeSendSummaryFfi.
    @Throws(MarmotKitException::class)override suspend fun `unreactFromMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String): SendSummaryFfi {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_unreact_from_message(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),FfiConverterString.lower(`targetMessageId`),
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

    
    // A null url, dim or thumbhash is sent as absent, so each field can be left out independently.
    @Throws(MarmotKitException::class)override suspend fun `updateGroupAvatarUrl`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `url`: kotlin.String?, `dim`: kotlin.String?, `thumbhash`: kotlin.String?, ): SendSummaryFfi {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_update_group_avatar_url(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),FfiConverterString.lower(`groupIdHex`),FfiConverterOptionalString.lower(`url`),FfiConverterOptionalString.lower(`dim`),FfiConverterOptionalString.lower(`thumbhash`),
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

    

}
