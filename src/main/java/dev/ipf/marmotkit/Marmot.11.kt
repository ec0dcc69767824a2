package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps one native Marmot object reached through pointer. Every call below hands that pointer to
 * the native side through callWithPointer rather than reading the field directly.
 */
open class Marmot :
    Disposable,
    AutoCloseable,
    MarmotInterface
{

    // Native handle passed as `it` to each native method. Native code owns the object behind it.
    private val pointer: Pointer
    private val callCounter = AtomicLong(1)
    private val cleanable: UniffiCleaner.Cleanable

    // Gets the finished RustBuffer result of an audit-log-settings future. Errors go into the call
    // status rather than the return value. The buffer holds the AuditLogSettingsFfi in lowered
    // form.
    internal fun setAuditLogSettingsComplete(future: Long, continuation: UniffiRustCallStatus) = 
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation)
        

    // Callback to free the Rust future.
    internal fun setAuditLogSettingsFree(future: Long) = 
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future)
        

    // Turns the buffer from setAuditLogSettingsComplete back into AuditLogSettingsFfi. It must
    // read the same lowered layout the native side wrote.
    internal fun setAuditLogSettingsLift(it: RustBuffer.ByValue) =
            FfiConverterTypeAuditLogSettingsFfi.lift(it)

    
    // Blocking call. The config is lowered before the native call and the result is lifted after
    // it. A failure reported through _status becomes a MarmotKitException, so nothing is lifted
    // then.
    @Throws(MarmotKitException::class)
    override fun `setAuditLogTrackerConfig`(`config`: AuditLogTrackerConfigFfi): AuditLogTrackerConfigFfi {
            return FfiConverterTypeAuditLogTrackerConfigFfi.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_audit_log_tracker_config(
        it,
            FfiConverterTypeAuditLogTrackerConfigFfi.lower(`config`),
        _status)
}
    }
    )
    }
    

    
    // The native method returns a future handle, not a record. uniffiRustCallAsync suspends until
    // that future is done, then lifts the RustBuffer into AppGroupRecordFfi.
    @Throws(MarmotKitException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setGroupArchived`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `archived`: kotlin.Boolean): AppGroupRecordFfi {
        return uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_group_archived(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                    FfiConverterBoolean.lower(`archived`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeAppGroupRecordFfi.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    

    
    // Unlike setNativePushEnabled, this blocks the calling thread until the native side returns.
    @Throws(MarmotKitException::class)
    override fun `setLocalNotificationsEnabled`(`accountRef`: kotlin.String, `enabled`: kotlin.Boolean): NotificationSettingsFfi {
            return FfiConverterTypeNotificationSettingsFfi.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_local_notifications_enabled(
        it,
            FfiConverterString.lower(`accountRef`),
            FfiConverterBoolean.lower(`enabled`),
        _status)
}
    }
    )
    }

    

    
    @Throws(MarmotKitException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setNativePushEnabled`(`accountRef`: kotlin.String, `enabled`: kotlin.Boolean): NotificationSettingsFfi {
        return uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_native_push_enabled(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterBoolean.lower(`enabled`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeNotificationSettingsFfi.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    

    
    // No result, so the void poll, complete and free variants are used and the result is Unit. The
    // rust_buffer variants would not match this future's result type.
    @Throws(MarmotKitException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setRelayTelemetryRuntimeConfig`(`config`: RelayTelemetryRuntimeConfigFfi)
        {
        return uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_relay_telemetry_runtime_config(
                    it,
                    FfiConverterTypeRelayTelemetryRuntimeConfigFfi.lower(`config`),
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

    

    
    @Throws(MarmotKitException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setRelayTelemetrySettings`(`settings`: RelayTelemetrySettingsFfi): RelayTelemetrySettingsFfi {
        return uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_relay_telemetry_settings(
                    it,
                    FfiConverterTypeRelayTelemetrySettingsFfi.lower(`settings`),
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeRelayTelemetrySettingsFfi.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    

    
    // Uses the null-status error handler and declares no MarmotKitException. A failure here is not
    // turned into MarmotKitException.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `shutdown`()
        {
        return uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_shutdown(
                    it,
                )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    

    
    // Only the accountRef string is sent. The result comes back as an AccountSummaryFfi lifted
    // from a RustBuffer.
    @Throws(MarmotKitException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `signInAccount`(`accountRef`: kotlin.String): AccountSummaryFfi {
        return uniffiRustCallAsync(
        callWithPointer {
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_sign_in_account(
                    it,
                    FfiConverterString.lower(`accountRef`),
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

    

    
    
    
}
