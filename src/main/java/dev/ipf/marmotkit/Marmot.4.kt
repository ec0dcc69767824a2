package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

class Marmot(
    pointer: Pointer,
    cleanable: UniffiCleaner.Cleanable,
) : Disposable, AutoCloseable, MarmotInterface {
    private val cleanable: UniffiCleaner.Cleanable
    private val pointer: Pointer
    /**
     * Starts at 1 for the owner's own reference; each call in flight adds one. The native object
     * is freed only when the count reaches 0.
     */
    private val callCounter = AtomicLong(1)

    init {
        this.pointer = pointer
        this.cleanable = cleanable
    }

    companion object

    /**
     * Drops the owner's reference. If no call is in flight this frees the native object at once;
     * otherwise the last call to finish frees it.
     */
    override fun destroy() {
        if (callCounter.decrementAndGet() == 0L) {
            cleanable.clean()
        }
    }

    /**
     * Same as destroy, so the object can be released with use { }.
     */
    override fun close() {
        destroy()
    }

    /**
     * Runs block while holding one call reference, so a destroy on another thread cannot free the
     * native object until block returns or throws.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Take a call reference so the native object is not freed while the pointer is in use
        do {
            // Compare-and-set retry loop: if another thread changes the count between this read
            // and the update, the read is repeated rather than overwriting that change.
            val count = this.callCounter.get()
            // A count of 0 means the owner's reference is gone and the native object has been, or
            // is being, freed.
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops the count from wrapping to a negative value on the increment below.
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(count, count + 1L))
        try {
            return block(this.uniffiClonePointer())
        } finally {
            // Runs even when block throws. If destroy was called while block ran, this is the last
            // reference and the native object is freed here.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * The call reference covers only the native call that creates the future; it is released
     * before uniffiRustCallAsync polls it. The poll, complete and free lambdas all use the
     * rust_buffer variants because the result comes back as a buffer that the lift lambda
     * converts. Errors reach the caller as MarmotKitException through ErrorHandler.
     */
    @Throws(MarmotKitException::class)

    override suspend fun `downloadMedia`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
        `reference`: MediaAttachmentReferenceFfi,
    ): MediaDownloadResultFfi =
        uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_download_media(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                    FfiConverterTypeMediaAttachmentReferenceFfi.lower(`reference`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeMediaDownloadResultFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    @Throws(MarmotKitException::class)

    override suspend fun `editMessage`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
        `targetMessageId`: kotlin.String,
        `content`: kotlin.String,
    ): SendSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_edit_message(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                    FfiConverterString.lower(`targetMessageId`),
                    FfiConverterString.lower(`content`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeSendSummaryFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    /**
     * Synchronous call. A native error reported through _status is raised as MarmotKitException
     * instead of a string being returned.
     */
    @Throws(MarmotKitException::class)

    override fun `exportEncryptedSecretKey`(`accountRef`: kotlin.String, `passphrase`: kotlin.String): kotlin.String =
        callWithPointer {
            uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_export_encrypted_secret_key(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`passphrase`),
                    _status,
                )
            }
        }.let {
            // Runs after callWithPointer has returned, so the call reference is already released
            // when the returned buffer is lifted to a String.
            FfiConverterString.lift(it)
        }

    @Throws(MarmotKitException::class)

    override suspend fun `groupDetails`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
    ): GroupDetailsFfi =
        uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_group_details(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeGroupDetailsFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    @Throws(MarmotKitException::class)

    override suspend fun `groupManagementState`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
    ): GroupManagementStateFfi =
        uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_group_management_state(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeGroupManagementStateFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    /**
     * Each element of the returned list is lifted with the AppGroupMemberRecordFfi converter.
     */
    @Throws(MarmotKitException::class)

    override suspend fun `groupMembers`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
    ): List<AppGroupMemberRecordFfi> =
        uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_group_members(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterSequenceTypeAppGroupMemberRecordFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    @Throws(MarmotKitException::class)

    override suspend fun `groupMlsState`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
    ): AppGroupMlsStateFfi =
        uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_group_mls_state(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`groupIdHex`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeAppGroupMlsStateFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
}
