package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Marmot :
    Disposable,
    AutoCloseable,
    MarmotInterface
{

    // Nullable in type, but the only constructor always sets a non-null pointer.
    private val pointer: Pointer?
    private val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for this object's own hold on the pointer. Clean runs only when the count
    // reaches 0, so anything else holding a count delays freeing until it lets go.
    private val callCounter: AtomicLong = AtomicLong(1)

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The clean action gets only the pointer, not this object, so this wrapper can still
        // become unreachable and the registered clean can run if destroy is never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // A second call finds wasDestroyed already true and does nothing, so the initial count is
    // dropped exactly once.
    @Synchronized
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no count remains, so the native handle is never released while
                // a count is still held.
                cleanable.clean()
            }
        }
    }

    // Same effect as destroy, so calling both, or closing twice, frees the handle only once.
    override fun close() {
        synchronized(this) {
            this.destroy()
        }
    }

    @Throws(MarmotKitException::class)
    override suspend fun `catchUpAccounts`() {
    
        // A suspending call. The native future is polled until ready, its result is taken by
        // complete, and then it is released with free.
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_catch_up_accounts(
                thisPtr,
                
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
    }
    
    // Blocks the calling thread until the native call returns, unlike the suspending methods.
    @Throws(MarmotKitException::class)override fun `chatList`(`accountRef`: kotlin.String, `includeArchived`: kotlin.Boolean): List<ChatListRowFfi> {
        return FfiConverterSequenceTypeChatListRowFfi.lift(
        callWithPointer {
        // A failure reported through _status is raised as MarmotKitException by the error handler
        // instead of returning a list.
        uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_chat_list(
        it, 
        FfiConverterString.lower(`accountRef`),FfiConverterBoolean.lower(`includeArchived`),_status)
}
        }
        )
    }
    
    @Throws(MarmotKitException::class)
    override suspend fun `clearPushRegistration`(`accountRef`: kotlin.String) {
    
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_clear_push_registration(
                thisPtr,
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
    }
    
    // maxWaitMs is unsigned, so a negative wait cannot be passed.
    @Throws(MarmotKitException::class)
    override suspend fun `collectNotificationsAfterWake`(`maxWaitMs`: kotlin.UInt, `source`: NotificationWakeSourceFfi): BackgroundNotificationCollectionFfi {
    
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_collect_notifications_after_wake(
                thisPtr,
                FfiConverterUInt.lower(`maxWaitMs`),
                FfiConverterTypeNotificationWakeSourceFfi.lower(`source`),
            )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeBackgroundNotificationCollectionFfi.lift(it) },
            
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }
    
    // A null description is passed on as an absent value, not as an empty string.
    @Throws(MarmotKitException::class)
    override suspend fun `createGroup`(`accountRef`: kotlin.String, `name`: kotlin.String, `memberRefs`: List<kotlin.String>, `description`: kotlin.String?): kotlin.String {
    
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_create_group(
                thisPtr,
                FfiConverterString.lower(`accountRef`),
                FfiConverterString.lower(`name`),
                FfiConverterSequenceString.lower(`memberRefs`),
                FfiConverterOptionalString.lower(`description`),
            )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterString.lift(it) },
            
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }
    
    @Throws(MarmotKitException::class)
    override suspend fun `createIdentity`(`defaultRelays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>): AccountSummaryFfi {
    
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_create_identity(
                thisPtr,
                FfiConverterSequenceString.lower(`defaultRelays`),
                FfiConverterSequenceString.lower(`bootstrapRelays`),
            )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeAccountSummaryFfi.lift(it) },
            
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }
    
    @Throws(MarmotKitException::class)
    override suspend fun `declineGroupInvite`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupInviteDeclineResultFfi {
    
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_decline_group_invite(
                thisPtr,
                FfiConverterString.lower(`accountRef`),
                FfiConverterString.lower(`groupIdHex`),
            )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeGroupInviteDeclineResultFfi.lift(it) },
            
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }
    
}
