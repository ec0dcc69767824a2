package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Owns one native object through a handle. callCounter counts live references: 1 for the owner
 * plus one per method call that is starting. The native object is released through cleanable when
 * the count reaches 0.
 */
open class Marmot(
    private val callCounter: AtomicLong,
    private val cleanable: UniffiCleaner.Cleanable,
    ) : Disposable, AutoCloseable, MarmotInterface
{

    // Starts the count at 1 for the caller's own reference. The handle is registered with the
    // cleaner so the native object is also released once this wrapper becomes unreachable.
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long, cleaner: UniffiCleaner) : this(
        AtomicLong(1),
        cleaner.register(handle, UniffiCleanAction(handle))
    )

    
    /** Clone pointer to native object. */
    fun uniffiClonePointer(): Pointer {
        return Pointer(this.handle)
    }

    // close runs on a separate thread, so destroy returns at once. An IllegalStateException from
    // an already-closed object is thrown on that thread and never reaches the caller.
    override fun destroy() {
        // Close on a background thread.
        thread(name = "marmot-destroy") {
            close()
        }
    }


    // Drops the owner's reference. If a method call still holds one, cleanup waits for that call's
    // finally. For example, a count of 2 during a call becomes 1 here, and the call's decrement to
    // 0 then cleans. A second close sees 0 and throws.
    override fun close() {
        while (true) {
            val current = this.callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            // If the counter is 1 (only the initial reference), set to 0 to trigger deallocation
            // Otherwise decrement normally
            val newValue = if (current == 1L) 0L else current - 1
            // Retries when another thread changed the count between get and compareAndSet, so no
            // decrement is lost.
            if (this.callCounter.compareAndSet(current, newValue)) {
                if (newValue == 0L) {
                    cleanable.clean()
                }
                break
            }
        }
    }
    // Holds a call reference only while the native call runs and returns a future. The reference
    // is released before the future is awaited.
    @Throws(MarmotKitException::class)
    override suspend fun selfDemoteAdminDetailed(accountRef: String, groupIdHex: String): GroupMutationResultFfi {
            // Take a call reference so the object can't be freed while the call starts.
            while (true) {
                val c = this.callCounter.get()
                if (c == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (c == Long.MAX_VALUE) {
                    throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
                }
                if (this.callCounter.compareAndSet(c, c + 1L)) {
                    break
                }
            }
            // Converting the arguments happens inside the try. If converting a String throws, the
            // finally still gives back the reference taken above.
            val future = try {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_self_demote_admin_detailed(
                    uniffiClonePointer(), FfiConverterString.lower(accountRef), FfiConverterString.lower(groupIdHex), 
                )
            } finally {
                // Release the call reference; the last one cleans up the native object.
                if (this.callCounter.decrementAndGet() == 0L) {
                    cleanable.clean()
                }
            }
            // Polls, completes and frees the future through the rust_buffer entry points. It lifts
            // the buffer into GroupMutationResultFfi, and errors are mapped through
            // MarmotKitException.ErrorHandler.
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeGroupMutationResultFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }

    // Same reference handling as selfDemoteAdminDetailed. The attachments list is converted as a
    // sequence, and a null caption is converted as an absent optional.
    @Throws(MarmotKitException::class)
    override suspend fun sendMediaAttachments(accountRef: String, groupIdHex: String, attachments: List<MediaAttachmentReferenceFfi>, caption: String?): SendSummaryFfi {
            // Take a call reference so the object can't be freed while the call starts.
            while (true) {
                val c = this.callCounter.get()
                if (c == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (c == Long.MAX_VALUE) {
                    throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
                }
                if (this.callCounter.compareAndSet(c, c + 1L)) {
                    break
                }
            }
            val future = try {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_send_media_attachments(
                    uniffiClonePointer(), FfiConverterString.lower(accountRef), FfiConverterString.lower(groupIdHex), FfiConverterSequenceTypeMediaAttachmentReferenceFfi.lower(attachments), FfiConverterOptionalString.lower(caption), 
                )
            } finally {
                // Release the call reference; the last one cleans up the native object.
                if (this.callCounter.decrementAndGet() == 0L) {
                    cleanable.clean()
                }
            }
            // The result buffer is lifted into SendSummaryFfi.
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeSendSummaryFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }
    
    // Same call pattern, with a single reference instead of a list. A null caption is passed as an
    // absent optional.
    @Throws(MarmotKitException::class)
    override suspend fun sendMediaReference(accountRef: String, groupIdHex: String, reference: MediaAttachmentReferenceFfi, caption: String?): SendSummaryFfi {
            // Take a call reference so the object can't be freed while the call starts.
            while (true) {
                val c = this.callCounter.get()
                if (c == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (c == Long.MAX_VALUE) {
                    throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
                }
                if (this.callCounter.compareAndSet(c, c + 1L)) {
                    break
                }
            }
            val future = try {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_send_media_reference(
                    uniffiClonePointer(), FfiConverterString.lower(accountRef), FfiConverterString.lower(groupIdHex), FfiConverterTypeMediaAttachmentReferenceFfi.lower(reference), FfiConverterOptionalString.lower(caption), 
                )
            } finally {
                // Release the call reference; the last one cleans up the native object.
                if (this.callCounter.decrementAndGet() == 0L) {
                    cleanable.clean()
                }
            }
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeSendSummaryFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }
    // Same call pattern, with all three arguments converted as strings.
    @Throws(MarmotKitException::class)
    override suspend fun sendText(accountRef: String, groupIdHex: String, text: String): SendSummaryFfi {
            // Take a call reference so the object can't be freed while the call starts.
            while (true) {
                val c = this.callCounter.get()
                if (c == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (c == Long.MAX_VALUE) {
                    throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
                }
                if (this.callCounter.compareAndSet(c, c + 1L)) {
                    break
                }
            }
            val future = try {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_send_text(
                    uniffiClonePointer(), FfiConverterString.lower(accountRef), FfiConverterString.lower(groupIdHex), FfiConverterString.lower(text), 
                )
            } finally {
                // Release the call reference; the last one cleans up the native object.
                if (this.callCounter.decrementAndGet() == 0L) {
                    cleanable.clean()
                }
            }
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeSendSummaryFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }
    // relays and bootstrapRelays are converted as separate string sequences, so their order is
    // kept.
    @Throws(MarmotKitException::class)
    override suspend fun setAccountInboxRelays(accountRef: String, relays: List<String>, bootstrapRelays: List<String>): AccountRelayListsFfi {
            // Take a call reference so the object can't be freed while the call starts.
            while (true) {
                val c = this.callCounter.get()
                if (c == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (c == Long.MAX_VALUE) {
                    throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
                }
                if (this.callCounter.compareAndSet(c, c + 1L)) {
                    break
                }
            }
            val future = try {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_account_inbox_relays(
                    uniffiClonePointer(), FfiConverterString.lower(accountRef), FfiConverterSequenceString.lower(relays), FfiConverterSequenceString.lower(bootstrapRelays), 
                )
            } finally {
                // Release the call reference; the last one cleans up the native object.
                if (this.callCounter.decrementAndGet() == 0L) {
                    cleanable.clean()
                }
            }
            // The buffer is lifted into AccountRelayListsFfi, the same result type as
            // setAccountNip65Relays.
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeAccountRelayListsFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }
    // Same call pattern as setAccountInboxRelays, with only the native entry point differing.
    @Throws(MarmotKitException::class)
    override suspend fun setAccountNip65Relays(accountRef: String, relays: List<String>, bootstrapRelays: List<String>): AccountRelayListsFfi {
            // Take a call reference so the object can't be freed while the call starts.
            while (true) {
                val c = this.callCounter.get()
                if (c == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (c == Long.MAX_VALUE) {
                    throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
                }
                if (this.callCounter.compareAndSet(c, c + 1L)) {
                    break
                }
            }
            val future = try {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_account_nip65_relays(
                    uniffiClonePointer(), FfiConverterString.lower(accountRef), FfiConverterSequenceString.lower(relays), FfiConverterSequenceString.lower(bootstrapRelays), 
                )
            } finally {
                // Release the call reference; the last one cleans up the native object.
                if (this.callCounter.decrementAndGet() == 0L) {
                    cleanable.clean()
                }
            }
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeAccountRelayListsFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }
    // The settings passed in are sent to native code. The returned AuditLogSettingsFfi is lifted
    // from the native result rather than echoed from the argument.
    @Throws(MarmotKitException::class)
    override suspend fun setAuditLogSettings(settings: AuditLogSettingsFfi): AuditLogSettingsFfi {
            // Take a call reference so the object can't be freed while the call starts.
            while (true) {
                val c = this.callCounter.get()
                if (c == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (c == Long.MAX_VALUE) {
                    throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
                }
                if (this.callCounter.compareAndSet(c, c + 1L)) {
                    break
                }
            }
            val future = try {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_set_audit_log_settings(
                    uniffiClonePointer(), FfiConverterTypeAuditLogSettingsFfi.lower(settings), 
                )
            } finally {
                // Release the call reference; the last one cleans up the native object.
                if (this.callCounter.decrementAndGet() == 0L) {
                    cleanable.clean()
                }
            }
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeAuditLogSettingsFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }
    
    companion object {
        
    }
    

}
