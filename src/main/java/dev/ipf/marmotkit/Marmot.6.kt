package dev.ipf.marmotkit

import com.sun.jna.Pointer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Marmot : Disposable, AutoCloseable, MarmotInterface {
    /**
     * Starts at 1, the count held by the object itself and released only by destroy. Each call
     * adds one while it runs. Example: creation gives 1, two concurrent calls raise it to 3,
     * destroy drops it to 2, and the second call to finish reaches 0 and frees the native object.
     */
    private val callCounter = AtomicLong(1)

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // If destroy is never called, the cleaner runs the free once this object becomes
        // unreachable. The clean action holds only the pointer, so it does not keep the object
        // alive.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // This constructor can be used to instantiate a fake object.
    // Any attempt to actually use an object constructed
    // this way will fail as there is no connected Rust object.
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // pointer is null here, so the clean action skips the free. clean() stays harmless for
        // this object.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    private val pointer: Pointer?
    private val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of `1` given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * Lets `use { }` and try-with-resources release the object. It behaves exactly like destroy,
     * including being a no-op after the first call.
     */
    override fun close() {
        this.destroy()
    }

    internal inline fun <T> callWithPointer(block: (ptr: Pointer) -> T): T {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c1 = this.callCounter.get()
            // Zero means destroy has already released the last count. The native object may be
            // freed, so the call must not proceed.
            if (c1 == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // A counter at Long.MAX_VALUE would wrap negative on increment and break the zero
            // check, so the call is refused.
            if (c1 == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c1, c1 + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiClonePointer, never the stored pointer
            // itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this last decrement reaches 0 and
                // the free happens here instead.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, from the NoPointer constructor, means there is nothing native to
            // free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_free_marmot(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_clone_marmot(pointer!!, status)!!
        }
    }

    @Throws(MarmotKitException::class)
    override suspend fun `loginExternalSigner`(`publicKey`: String, `signer`: ExternalAccountSignerFfi, `defaultRelays`: List<String>, `bootstrapRelays`: List<String>): AccountSummaryFfi {
        // callWithPointer only covers creating the future. The count is released once the future
        // handle is returned, not when the future completes.
        return uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_login_external_signer( it, FfiConverterString.lower(`publicKey`), FfiConverterTypeExternalAccountSignerFfi.lower(`signer`), FfiConverterSequenceString.lower(`defaultRelays`), FfiConverterSequenceString.lower(`bootstrapRelays`), )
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
    override fun `markTimelineMessageRead`(`accountRef`: String, `groupIdHex`: String, `messageIdHex`: String): ChatListRowFfi? {
        return FfiConverterOptionalTypeChatListRowFfi.lift(
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_mark_timeline_message_read( it, FfiConverterString.lower(`accountRef`), FfiConverterString.lower(`groupIdHex`), FfiConverterString.lower(`messageIdHex`),
                     _status)
}
}
    )
    }


    @Throws(MarmotKitException::class)
    override fun `messages`(`accountRef`: String, `groupIdHex`: String?, `limit`: kotlin.UInt?) : kotlin.collections.List<AppMessageRecordFfi> {
            return FfiConverterSequenceTypeAppMessageRecordFfi.lift(callWithPointer {
    uniffiRustCallWithError(MarmotKitException) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_messages(it, FfiConverterString.lower(`accountRef`),FfiConverterOptionalString.lower(`groupIdHex`),FfiConverterOptionalUInt.lower(`limit`),
    
    _status)
}
    })
        }
        

    @Throws(MarmotKitException::class)
    override fun `normalizeMemberRef`(`memberRef`: String): MemberRefFfi {
        return FfiConverterTypeMemberRefFfi.lift(
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_normalize_member_ref( it, FfiConverterString.lower(`memberRef`),
                     _status)
}
}
    )
    }


    @Throws(MarmotKitException::class)
    override fun `notificationSettings`(`accountRef`: String): NotificationSettingsFfi {
        return FfiConverterTypeNotificationSettingsFfi.lift(
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_notification_settings( it, FfiConverterString.lower(`accountRef`),
                     _status)
}
}
    )
    }


    /**
     * Uses uniffiRustCall with no error handler, so no MarmotKitException is declared or lifted
     * here. A null return lifts to a Kotlin null.
     */
    override fun `npub`(`accountIdHex`: kotlin.String) : kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_npub(it, FfiConverterString.lower(`accountIdHex`),
    
    _status)
}
    })
        }
        

    override fun `parseMarkdown`(`text`: String): MarkdownDocumentFfi {
        return FfiConverterTypeMarkdownDocumentFfi.lift(
        callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_parse_markdown( it, FfiConverterString.lower(`text`),
                     _status)
}
}
    )
    }


    @Throws(MarmotKitException::class)
    override suspend fun `postAuditLogFile`(`path`: String, `endpoint`: String): AuditLogUploadResultFfi {
        return uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_post_audit_log_file( it, FfiConverterString.lower(`path`), FfiConverterString.lower(`endpoint`), )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeAuditLogUploadResultFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }



    @Throws(MarmotKitException::class)
    override suspend fun `postAuditLogTrackerUpdate`(): AuditLogTrackerUpdateResultFfi {
        return uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_post_audit_log_tracker_update( it,  )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeAuditLogTrackerUpdateResultFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }



    @Throws(MarmotKitException::class)
    override suspend fun `promoteAdmin`(`accountRef`: String, `groupIdHex`: String, `memberRef`: String): SendSummaryFfi {
        return uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_promote_admin( it, FfiConverterString.lower(`accountRef`), FfiConverterString.lower(`groupIdHex`), FfiConverterString.lower(`memberRef`), )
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
