package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

/**
 * This wraps a native Marmot object. Each method lowers its arguments, passes them with the object
 * handle to the native library, and lifts the result back into Kotlin types.
 */
public open class Marmot : Disposable, AutoCloseable, MarmotInterface {

    private val callCounter: AtomicLong
    /**
     * This is the handle to the native object. Every method reaches it only through
     * callWithPointer, never by reading this field directly.
     */
    private val pointer: Pointer?
    private val cleanable: UniffiCleaner.Cleanable

    /**
     * The poll, complete and free functions must all be the u64 variants, matching the native
     * return type; a mismatched set would read the future's result with the wrong layout. The
     * value is lifted to ULong.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    open suspend fun `deleteAccountKeyPackage`(`accountRef`: kotlin.String, `eventIdHex`: kotlin.String, `relays`: List<kotlin.String>): kotlin.ULong =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_delete_account_key_package(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`eventIdHex`),
                    FfiConverterSequenceString.lower(`relays`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterULong.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    /**
     * The path is handed over as a plain string. The result struct comes back in a Rust buffer and
     * is lifted into AuditLogDeleteResultFfi.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    open suspend fun `deleteAuditLogFile`(`path`: kotlin.String): AuditLogDeleteResultFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_delete_audit_log_file(
                    thisPtr,
                    FfiConverterString.lower(`path`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeAuditLogDeleteResultFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    /**
     * The native side returns this Boolean as an i8, so the i8 future functions are used, and
     * FfiConverterBoolean turns the byte back into a Boolean.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    open suspend fun `deleteGroupLocal`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.Boolean =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_delete_group_local(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_i8(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_i8(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_i8(future) },
            // lift function
            { FfiConverterBoolean.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    /**
     * The returned buffer is lifted into SendSummaryFfi. Failures surface as MarmotKitException
     * through ErrorHandler.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    open suspend fun `deleteMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String): SendSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_delete_message(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                    FfiConverterString.lower(`targetMessageId`),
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

    /**
     * This uses the same Rust-buffer future functions and SendSummaryFfi lift as deleteMessage.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    open suspend fun `demoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): SendSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_demote_admin(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                    FfiConverterString.lower(`memberRef`),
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

    /**
     * This takes the same arguments as demoteAdmin but lifts the richer GroupMutationResultFfi
     * from the returned buffer.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    open suspend fun `demoteAdminDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): GroupMutationResultFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_demote_admin_detailed(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                    FfiConverterString.lower(`memberRef`),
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

    /**
     * This overrides MarmotInterface and is not suspend. The result comes back as an optional
     * string, so null means the native side returned no name.
     */
    override fun `displayName`(`accountIdHex`: kotlin.String): kotlin.String? =
        FfiConverterOptionalString.lift(
            callWithPointer {
                    // Here `it` is the object handle from callWithPointer, and _status receives
                    // the native call status that uniffiRustCall inspects. Unlike the suspend
                    // methods, this call runs synchronously on the caller's thread.
                    uniffiRustCall() { _status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_display_name(
                        it,
                        FfiConverterString.lower(`accountIdHex`),
                        _status,
                    )
                }
            },
        )

    /**
     * The image bytes arrive in a Rust buffer and are lifted into a ByteArray.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    open suspend fun `downloadGroupBlossomImage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.ByteArray =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_download_group_blossom_image(
                    thisPtr,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterByteArray.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

}
