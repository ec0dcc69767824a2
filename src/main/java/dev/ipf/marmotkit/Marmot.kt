package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("NAME_SHADOWING")
open class Marmot : Disposable, AutoCloseable, MarmotInterface {

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Set once so that only the first destroy() drops the object's own count; later calls do
     * nothing.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference. Each call in flight adds 1, and the pointer is
     * freed when the count reaches 0.
     */
    private val callCounter = AtomicLong(1)
    
        /**
    * Constructs a [Marmot] from a raw native pointer.
    *
    * @param pointer The raw native pointer to wrap.
    */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The clean action holds only the pointer, so registering it does not keep this object
        // reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }
    
    /**
    * Constructs a [Marmot] without a pointer.
    */
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // With no pointer the clean action has nothing to free, and any method call fails at the
        // pointer!! in uniffiClonePointer.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }
    
    /**
     * A native failure is raised as MarmotKitException before the wrapper is built, so no
     * cleanable is registered for it.
     */
    constructor(
        rootPath: kotlin.String,
        relayUrls: List<kotlin.String>,
    ) :
        this(
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { uniffiStatus ->
        UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_constructor_marmot_new(
            FfiConverterString.lower(rootPath),
            FfiConverterSequenceString.lower(relayUrls),
            uniffiStatus,
        )
    }
    )
    
    
    override fun destroy() {
        // If a call is in flight, the count stays above 0 here and that call's finally block frees
        // the pointer instead.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable.clean()
            }
        }
    }
                
    @Synchronized
    override fun close() {
        this.destroy()
    }
    
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means destroy() has already run and the pointer may already be freed.
            if (c == 0L) {
                throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
            }
            // Incrementing past Long.MAX_VALUE would wrap negative and break the zero check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // Each call receives a fresh clone rather than the stored pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable.clean()
            }
        }
    }

    // A nested class, so the cleanable's action holds no reference to `this`.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // Null only for instances built with NoPointer.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_free_marmot(ptr, status)
                }
            }
        }
    }
    
    fun uniffiClonePointer(): Pointer {
        // Native errors here go through uniffiRustCall with no error handler, so they are not
        // mapped to MarmotKitException.
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_clone_marmot(pointer!!, status)
        }
    }
    
    
    @Throws(MarmotKitException::class) override suspend fun acceptGroupInvite(accountRef: kotlin.String, groupIdHex: kotlin.String): AppGroupRecordFfi {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_accept_group_invite(
                it,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),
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

    /**
     * Returns null when the native side returns no value. This call has no MarmotKitException
     * path.
     */
    override fun `accountIdHex`(`reference`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_id_hex(
                it,
                   FfiConverterString.lower(`reference`),_status)
}
    }
    )
    }
    
    @Throws(MarmotKitException::class) override fun `accountInboxRelays`(`accountRef`: kotlin.String): List<kotlin.String> {
            return FfiConverterSequenceString.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_inbox_relays(
                it,
                   FfiConverterString.lower(`accountRef`),_status)
}
    }
    )
    }
    
    @Throws(MarmotKitException::class) override suspend fun `accountKeyPackages`(`accountRef`: kotlin.String, `bootstrapRelays`: List<kotlin.String>): List<AccountKeyPackageFfi> {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_key_packages(
                it,
                    FfiConverterString.lower(`accountRef`),FfiConverterSequenceString.lower(`bootstrapRelays`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeAccountKeyPackageFfi.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    @Throws(MarmotKitException::class) override fun `accountNip65Relays`(`accountRef`: kotlin.String): List<kotlin.String> {
            return FfiConverterSequenceString.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_nip65_relays(
                it,
                   FfiConverterString.lower(`accountRef`),_status)
}
    }
    )
    }
    
    @Throws(MarmotKitException::class) override fun `accountRelayLists`(`accountRef`: kotlin.String): AccountRelayListsFfi {
            return FfiConverterTypeAccountRelayListsFfi.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_relay_lists(
                it,
                   FfiConverterString.lower(`accountRef`),_status)
}
    }
    )
    }
    
    /**
     * Takes no arguments. The result covers every account this instance knows.
     */
    @Throws(MarmotKitException::class) override fun `accountUnreadSummary`(): List<AccountUnreadFfi> {
            return FfiConverterSequenceTypeAccountUnreadFfi.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_unread_summary(
                it,
                _status)
}
    }
    )
    }
    
    @Throws(MarmotKitException::class) override fun `auditLogFiles`(): List<AuditLogFileFfi> {
            return FfiConverterSequenceTypeAuditLogFileFfi.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_audit_log_files(
                it,
                _status)
}
    }
    )
    }
    
    @Throws(MarmotKitException::class) override fun `auditLogSettings`(): AuditLogSettingsFfi {
            return FfiConverterTypeAuditLogSettingsFfi.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_audit_log_settings(
                it,
                _status)
}
    }
    )
    }
    

    companion object
    
}
