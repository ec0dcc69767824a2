/*
 * Marmot gives Kotlin code a handle to one native engine object, reached through JNA. Each method
 * lowers its arguments with an FfiConverter, calls the matching UniffiLib.INSTANCE function with a
 * fresh handle from uniffiClonePointer, and lifts the returned buffer, number or handle back into
 * Kotlin types. Blocking methods pass a status slot through uniffiRustCall or
 * uniffiRustCallWithError. Suspending methods only start a native future under the reference
 * count, then hand it to uniffiRustCallAsync with poll, complete and free functions of one return
 * family. One shared callCounter decides when the cleaner frees the native object: after destroy,
 * once no call still holds a share.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The NAME_SHADOWING suppression covers methods such as selfDemoteAdminDetailed, which hold a
 * local val named future and also pass lambdas whose parameter is named future. Inside each lambda
 * the name means the lambda's own parameter, which is the handle uniffiRustCallAsync passes in.
 * The class is open, and pointer and cleanable are protected, so subclasses can reach both.
 */
@Suppress("NAME_SHADOWING")
open class Marmot : Disposable, AutoCloseable, MarmotInterface {

    /**
     * This is null only for instances built with the NoPointer constructor. For those,
     * uniffiClonePointer fails at pointer!! with NullPointerException before any native method
     * runs. Because the clone happens inside callWithPointer's try, the finally block still gives
     * back the share that was taken.
     */
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * This flag makes destroy and close give up the object's own share of the count once only.
     * Without it, a second destroy would subtract a share that belongs to a call still in flight,
     * and the native object could be freed underneath that call.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * The count starts at 1, which is the share held by the object itself until destroy. Each call
     * adds 1 while it talks to the native side. Example: idle object 1; two concurrent calls 3;
     * destroy 2; first call ends 1; second call ends 0 and runs clean. Once the count is 0 it
     * never rises again, because the increment loops refuse to step up from 0. So the native free
     * happens exactly once.
     */
    private val callCounter = AtomicLong(1)
    
        /**
    * Constructs a [Marmot] from a raw native pointer.
    *
    * @param pointer The raw native pointer to wrap.
    */
    constructor(pointer: Pointer) {
        // The wrapper adopts this exact handle, and the cleaner action registered next will free
        // it. It must therefore not be freed anywhere else as well.
        this.pointer = pointer
        // Registration comes after the assignment because UniffiCleanAction copies the pointer
        // value when it is constructed. Registering first would capture an unassigned handle.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }
    
    /**
    * Constructs a [Marmot] without a pointer.
    */
    constructor(noPointer: NoPointer) {
        // An instance built this way has no native object. Cleanup frees nothing, and every
        // native-backed method fails at uniffiClonePointer.
        this.pointer = null
        // Here pointer is the property that was just set to null, because the parameter is named
        // noPointer. The registered action's run therefore finds null and returns without a native
        // call.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }
    
    /**
     * This constructor creates the native object from a storage root path and a list of relay
     * URLs, then passes the returned handle to the Pointer constructor. If the native constructor
     * reports an error, MarmotKitException.ErrorHandler throws before delegation happens, so no
     * wrapper is built and no cleaner is registered. The relay list is lowered with
     * FfiConverterSequenceString, so an empty list crosses as an empty sequence, not as null.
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
    
    
    /**
     * This gives up the object's own share of callCounter; compareAndSet lets only the first
     * caller do it. If calls are still in flight, the count stays above zero here, and the last of
     * those calls runs clean in its finally block. So destroy never frees the object while a
     * counted call is still using it.
     */
    override fun destroy() {
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // Zero here means no call was in flight: the count was exactly 1 when destroy ran.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaching zero is possible once only, so clean runs once on this path.
                this.cleanable.clean()
            }
        }
    }
                
    /**
     * The Synchronized annotation only serializes close calls on this instance's monitor. Since
     * destroy is already atomic, the effect equals calling destroy directly. Implementing
     * AutoCloseable lets the use { } helper drive cleanup.
     */
    @Synchronized
    override fun close() {
        // Repeated close calls are harmless: after the first, wasDestroyed is true and destroy
        // does nothing.
        this.destroy()
    }
    
    /**
     * This runs block with a fresh native handle while holding one share of the count, so the
     * object cannot be freed between the clone and the end of block. It returns block's result
     * unchanged. It throws IllegalStateException when the count is 0, meaning the object is
     * already freed, or when the count is at Long.MAX_VALUE. For suspending callers, block only
     * starts the native future, so the share is held for that start call and released before
     * awaiting begins.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // The read, both tests and the compareAndSet all use the same c. If another thread
            // changes the count in between, the CAS fails and the loop reads again, so a destroy
            // that reached 0 meanwhile is caught on the next pass.
            val c = this.callCounter.get()
            if (c == 0L) {
                // Zero means the last share is gone and clean has run or is running, so the handle
                // must not be cloned.
                throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
            }
            // This check keeps c + 1 from wrapping to Long.MIN_VALUE. A wrapped count would never
            // return to zero, and the object would never be freed.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The clone is taken inside the counted region. Cloning before the increment could
            // read a pointer that a concurrent clean is freeing at that moment.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This is reached only when destroy has already run and this was the last call in
                // flight. The call then frees the native object itself.
                this.cleanable.clean()
            }
        }
    }

    // A nested class, so the cleanable's action holds no reference to `this`.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * This frees the handle captured at construction. A null handle, from NoPointer instances,
         * skips the native call entirely.
         */
        override fun run() {
            // No MarmotKitException handler is passed here; the free call goes through plain
            // uniffiRustCall with a status slot.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_free_marmot(ptr, status)
                }
            }
        }
    }
    
    /**
     * This asks the native side for a new handle to the same object through the clone function. It
     * reads pointer with !! and never touches callCounter. Call it only while a share of the count
     * is held, as callWithPointer and the hand-written sequences below do.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_clone_marmot(pointer!!, status)
        }
    }
    
    
    /**
     * This starts the native accept call for a group, given by hex id, under the given account.
     * The finished buffer is lifted into an AppGroupRecordFfi. The rust_buffer family is used
     * because the result is a serialized record. Errors are mapped to MarmotKitException by
     * ErrorHandler.
     */
    @Throws(MarmotKitException::class) override suspend fun acceptGroupInvite(accountRef: kotlin.String, groupIdHex: kotlin.String): AppGroupRecordFfi {
    // The first argument is evaluated before uniffiRustCallAsync runs. callWithPointer has
    // therefore already started the native future and returned its share by the time awaiting
    // begins.
    return uniffiRustCallAsync(
        callWithPointer {
    // Here it is the cloned handle from callWithPointer; it is always the first native argument,
    // ahead of the lowered values.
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
     * This call has no MarmotKitException path.
     */
    override fun `accountIdHex`(`reference`: kotlin.String): kotlin.String {
            // This is a blocking lookup: it lowers reference, calls the native function with a
            // status slot, and decodes the returned string. The lift runs after callWithPointer
            // returns, so decoding happens outside the counted region and needs no share.
            return FfiConverterString.lift(
    callWithPointer {
    // uniffiRustCall is used with no MarmotKitException handler, which matches the signature
    // declaring no exception.
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_id_hex(
                it,
                   FfiConverterString.lower(`reference`),_status)
}
    }
    )
    }
    
    /**
     * The calling thread waits for the native result. The relay list comes back as one serialized
     * sequence that FfiConverterSequenceString.lift rebuilds into a List of String.
     */
    @Throws(MarmotKitException::class) override fun `accountInboxRelays`(`accountRef`: kotlin.String): List<kotlin.String> {
            return FfiConverterSequenceString.lift(
    callWithPointer {
    // A failure status is raised as MarmotKitException by ErrorHandler inside callWithPointer, and
    // callWithPointer's finally block still returns the share.
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_inbox_relays(
                it,
                   FfiConverterString.lower(`accountRef`),_status)
}
    }
    )
    }
    
    /**
     * This starts a native fetch of the account's key packages, lowering both the account
     * reference and the bootstrapRelays list. The result comes back through the rust_buffer family
     * and becomes a List of AccountKeyPackageFfi through the sequence converter.
     */
    @Throws(MarmotKitException::class) override suspend fun `accountKeyPackages`(`accountRef`: kotlin.String, `bootstrapRelays`: List<kotlin.String>): List<AccountKeyPackageFfi> {
    // As with every suspending method here, callWithPointer guards only the start of the native
    // future. The future returned to uniffiRustCallAsync carries no share of this object's count.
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

    /**
     * This has the same blocking shape as accountInboxRelays, with the same argument and the same
     * List of String result, but calls a separate native function for the other relay list.
     */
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
    
    /**
     * This blocking call returns one record built by FfiConverterTypeAccountRelayListsFfi. It is
     * the same type that setAccountInboxRelays and setAccountNip65Relays return after their
     * updates.
     */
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
     * This takes no arguments, so the native call receives only the cloned handle and the status
     * slot. Each AccountUnreadFfi element is decoded from one buffer by the sequence converter.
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
    
    /**
     * This blocking listing has no arguments beyond the handle. The sequence converter turns the
     * buffer into a List of AuditLogFileFfi, and errors surface as MarmotKitException.
     */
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
    
    /**
     * This returns the current AuditLogSettingsFfi synchronously. setAuditLogSettings takes and
     * returns the same type, so a read, change and write round trip uses one converter both ways.
     */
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
    
    /**
     * This is a suspending call with no value: it uses the void poll, complete and free family,
     * and the lift simply yields Unit. Declaring the return type Unit keeps the return of
     * uniffiRustCallAsync type-correct.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `catchUpAccounts`() {
    
        // The native start function here takes only the handle; the blank line and trailing comma
        // after thisPtr are syntax only.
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
    
    /**
     * This blocking call lowers includeArchived through FfiConverterBoolean. It takes the same two
     * arguments as subscribeChatList, but returns one snapshot List of ChatListRowFfi instead of a
     * subscription handle.
     */
    @Throws(MarmotKitException::class)override fun `chatList`(`accountRef`: kotlin.String, `includeArchived`: kotlin.Boolean): List<ChatListRowFfi> {
        return FfiConverterSequenceTypeChatListRowFfi.lift(
        callWithPointer {
        // The status slot is always the last native argument on blocking calls, after all lowered
        // values.
        uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_chat_list(
        it, 
        FfiConverterString.lower(`accountRef`),FfiConverterBoolean.lower(`includeArchived`),_status)
}
        }
        )
    }
    
    /**
     * This suspending call takes only the account reference and yields Unit through the void
     * family. A MarmotKitException from the native side surfaces from the await.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `clearPushRegistration`(`accountRef`: kotlin.String) {
    
        // The future handle is produced synchronously here. Only polling and completion happen
        // later, inside uniffiRustCallAsync.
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
    
    /**
     * maxWaitMs is a kotlin.UInt lowered by FfiConverterUInt, so values from 0 to 4294967295 cross
     * unchanged. The source value is lowered by FfiConverterTypeNotificationWakeSourceFfi. The
     * collected result returns as a buffer lifted into BackgroundNotificationCollectionFfi.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `collectNotificationsAfterWake`(`maxWaitMs`: kotlin.UInt, `source`: NotificationWakeSourceFfi): BackgroundNotificationCollectionFfi {
    
        // The coroutine awaits inside uniffiRustCallAsync, not inside callWithPointer. A long
        // maxWaitMs therefore does not keep a share of the count held.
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
    
    /**
     * description is optional and goes through FfiConverterOptionalString, so null crosses as an
     * absent value rather than an empty string. The returned String travels in a buffer, hence the
     * rust_buffer family together with FfiConverterString.lift.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `createGroup`(`accountRef`: kotlin.String, `name`: kotlin.String, `memberRefs`: List<kotlin.String>, `description`: kotlin.String?): kotlin.String {
    
        // memberRefs is lowered as a whole sequence. An empty list is still a valid argument at
        // this layer; whether it is accepted is left to the native side.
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
    
    /**
     * Both relay lists are lowered separately and in declared order: defaultRelays first, then
     * bootstrapRelays. Swapping them at a call site would not be caught by types, since both are
     * List of String.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `createIdentity`(`defaultRelays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>): AccountSummaryFfi {
    
        // The AccountSummaryFfi result is decoded by FfiConverterTypeAccountSummaryFfi, the same
        // converter used by login, loginExternalSigner and signInAccount.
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
    
    /**
     * This takes the same argument pair as acceptGroupInvite, but lifts a
     * GroupInviteDeclineResultFfi instead of a group record.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `declineGroupInvite`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupInviteDeclineResultFfi {
    
        // Both string arguments are lowered inside the counted block, just before the native start
        // call.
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
    
    /**
     * This is an expression-bodied suspending method. The native result is an unsigned 64-bit
     * value, so the u64 poll, complete and free functions go together with FfiConverterULong.lift.
     * Mixing families, such as a u64 poll with a rust_buffer complete, would read the wrong kind
     * of value.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    override suspend fun `deleteAccountKeyPackage`(`accountRef`: kotlin.String, `eventIdHex`: kotlin.String, `relays`: List<kotlin.String>): kotlin.ULong =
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
     * path is passed as a plain lowered String, and the outcome is lifted into
     * AuditLogDeleteResultFfi through the rust_buffer family.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    override suspend fun `deleteAuditLogFile`(`path`: kotlin.String): AuditLogDeleteResultFfi =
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
     * The Boolean result travels through the i8 family: the completion yields a byte, and
     * FfiConverterBoolean.lift turns it into true or false.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    override suspend fun `deleteGroupLocal`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.Boolean =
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
     * This starts a native delete of targetMessageId within the group and returns a SendSummaryFfi
     * record. editMessage, reactToMessage and the other message mutators return the same type.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    override suspend fun `deleteMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String): SendSummaryFfi =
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
     * This is the summary variant: it returns SendSummaryFfi. demoteAdminDetailed takes identical
     * arguments and returns GroupMutationResultFfi; promoteAdmin, removeMembers and
     * selfDemoteAdmin have the same pair shape.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    override suspend fun `demoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): SendSummaryFfi =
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
     * The arguments are identical to demoteAdmin; only the native function and the result
     * converter, FfiConverterTypeGroupMutationResultFfi, differ.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    override suspend fun `demoteAdminDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): GroupMutationResultFfi =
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
     * This blocking call returns a nullable String. FfiConverterOptionalString.lift maps an absent
     * value to null, so null here means no name was returned, not a failure.
     */
    override fun `displayName`(`accountIdHex`: kotlin.String): kotlin.String? =
        FfiConverterOptionalString.lift(
            callWithPointer {
                    // The call is made without an error handler, so this method has no
                    // MarmotKitException path.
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
     * The image bytes arrive in a buffer and FfiConverterByteArray.lift turns them into a new
     * ByteArray. The whole image is held in memory at once.
     */
    @Throws(MarmotKitException::class)

    @Suppress("ASYNC_EXTENSION_CAN_BE_MEMBER")
    override suspend fun `downloadGroupBlossomImage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.ByteArray =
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

    /**
     * reference is a record lowered by FfiConverterTypeMediaAttachmentReferenceFfi.
     * sendMediaReference and sendMediaAttachments take the same record type.
     */
    @Throws(MarmotKitException::class)

    override suspend fun `downloadMedia`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
        `reference`: MediaAttachmentReferenceFfi,
    ): MediaDownloadResultFfi =
        uniffiRustCallAsync(
            callWithPointer {
                // The lambda uses it for the cloned handle instead of naming it; the native call
                // receives exactly the same value either way.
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

    /**
     * Four Strings are lowered in declared order: account, group, target message id, then the new
     * content. They are all Strings, so the order is the only guard against mixing them up.
     */
    @Throws(MarmotKitException::class)

    override suspend fun `editMessage`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
        `targetMessageId`: kotlin.String,
        `content`: kotlin.String,
    ): SendSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer {
                // Content is passed as given; any empty-text or size rules are applied on the
                // native side, not here.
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
     * This is a blocking call that needs a passphrase. The status-checked native call runs inside
     * callWithPointer, and .let decodes the returned String after the share is released.
     */
    @Throws(MarmotKitException::class)

    override fun `exportEncryptedSecretKey`(`accountRef`: kotlin.String, `passphrase`: kotlin.String): kotlin.String =
        callWithPointer {
            // ErrorHandler turns a failure status, for example one reported for the given account
            // or passphrase, into MarmotKitException before any lift is attempted.
            uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_export_encrypted_secret_key(
                    it,
                    FfiConverterString.lower(`accountRef`),
                    FfiConverterString.lower(`passphrase`),
                    _status,
                )
            }
        }.let {
            // This lift is reached only on a success status, because an error throws inside
            // uniffiRustCallWithError first.
            FfiConverterString.lift(it)
        }

    /**
     * This suspending call lifts a GroupDetailsFfi. The argument pair, account then group hex id,
     * is shared with groupManagementState, groupMembers and groupMlsState.
     */
    @Throws(MarmotKitException::class)

    override suspend fun `groupDetails`(
        `accountRef`: kotlin.String,
        `groupIdHex`: kotlin.String,
    ): GroupDetailsFfi =
        uniffiRustCallAsync(
            callWithPointer {
                // Only the start call runs under the count; decoding the details happens after
                // completion, in the lift passed to uniffiRustCallAsync.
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

    /**
     * The shape matches groupDetails, with FfiConverterTypeGroupManagementStateFfi decoding the
     * completed buffer.
     */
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
     * This returns a List of AppGroupMemberRecordFfi decoded from one buffer by the sequence
     * converter.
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

    /**
     * This returns one AppGroupMlsStateFfi for the group; the rust_buffer family carries the
     * serialized record.
     */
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

    /**
     * The parameters are not backtick-quoted here, but the lowering is the same: two Strings, then
     * a rust_buffer completion lifted into GroupPushDebugInfoFfi.
     */
    @Throws(MarmotKitException::class)
    override suspend fun groupPushDebugInfo(
        accountRef: kotlin.String,
        groupIdHex: kotlin.String
    ): GroupPushDebugInfoFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_group_push_debug_info`(thisPtr,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeGroupPushDebugInfoFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
    /**
     * Baseline-on-first-open: if no state row, seed with last_read=now, unread=0.
     * Returns the resulting row. Idempotent.
     */@Throws(MarmotKitException::class)
    override fun initializeChatReadState(accountRef: kotlin.String, groupIdHex: kotlin.String): ChatListRowFfi =
        callWithPointer {
    // This is a blocking native call that returns the row for the account and group pair, with
    // ErrorHandler raising failures as MarmotKitException.
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_initialize_chat_read_state`(it, 
        FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),_status)
}
        }.let {
            // The same ChatListRowFfi converter is used by markTimelineMessageRead, so callers can
            // merge either result into one chat list model.
            FfiConverterTypeChatListRowFfi.lift(it)
        }
    

    

    
    /**
     * This is the summary variant of member invitation: the member list is lowered as a sequence
     * and a SendSummaryFfi is lifted from the completed buffer.
     */
    @Throws(MarmotKitException::class)
    override suspend fun inviteMembers(accountRef: kotlin.String, groupIdHex: kotlin.String, memberRefs: List<kotlin.String>): SendSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_invite_members`(thisPtr,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),FfiConverterSequenceString.lower(memberRefs),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeSendSummaryFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
    /**
     * `invite_members` plus forum side-effects when applicable: creates each
     * invitee's guaranteed-DM MLS group, sends the forum-first bootstrap DMs,
     * and updates any pending-forum reservation from `created` to `active`.
     * Use this instead of `invite_members` when the invitees may be forum
     * members; it is a no-op for forum-only details when no reservation
     * exists for the group, so it is safe for regular group chats too.
     */@Throws(MarmotKitException::class)
    override suspend fun inviteMembersDetailed(accountRef: kotlin.String, groupIdHex: kotlin.String, memberRefs: List<kotlin.String>): GroupMutationResultFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_invite_members_detailed`(thisPtr,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),FfiConverterSequenceString.lower(memberRefs),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeGroupMutationResultFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
    /**
     * This is a blocking Boolean query with no arguments beyond the handle, and it declares no
     * exception.
     */
    override fun isStopping(): kotlin.Boolean =
        callWithPointer {
    // A plain uniffiRustCall is used, with no MarmotKitException handler passed.
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_is_stopping`(it, _status)
}
        }.let {
            // Unlike the async Boolean methods, which use the i8 family, this blocking call
            // decodes its raw return value directly with FfiConverterBoolean.lift.
            FfiConverterBoolean.lift(it)
        }
    

    
    /**
     * This starts a native leave of the group for the account, and lifts a SendSummaryFfi when the
     * future completes.
     */
    @Throws(MarmotKitException::class)
    override suspend fun leaveGroup(accountRef: kotlin.String, groupIdHex: kotlin.String): SendSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_leave_group`(thisPtr,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeSendSummaryFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
    /**
     * This blocking call takes no arguments and returns every account summary as one decoded list.
     */
    @Throws(MarmotKitException::class)
    override fun listAccounts(): List<AccountSummaryFfi> =
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_list_accounts`(it, _status)
}
        }.let {
            // The lift runs after the share is released; the resulting List of AccountSummaryFfi
            // is independent of this object.
            FfiConverterSequenceTypeAccountSummaryFfi.lift(it)
        }
    

    
    /**
     * limit is a nullable UInt lowered by FfiConverterOptionalUInt, so null crosses as absent.
     * What the native side does with an absent limit is not decided here.
     */
    @Throws(MarmotKitException::class)
    override fun listMedia(accountRef: kotlin.String, groupIdHex: kotlin.String, limit: kotlin.UInt?): List<MediaRecordFfi> =
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_list_media`(it, 
        FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),FfiConverterOptionalUInt.lower(limit),_status)
}
        }.let {
            // The sequence converter builds a List of MediaRecordFfi from the returned buffer.
            FfiConverterSequenceTypeMediaRecordFfi.lift(it)
        }
    

    
    /**
     * Login an account from an `nsec1`, `npub1`, or 64-char hex secret.
     * Idempotent for a given identity — re-logging re-registers the same
     * MDK under the same [`AccountRef`].
     */@Throws(MarmotKitException::class)
    override suspend fun login(identity: kotlin.String, defaultRelays: List<kotlin.String>, bootstrapRelays: List<kotlin.String>): AccountSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.`uniffi_marmot_uniffi_fn_method_marmot_login`(thisPtr,
                    FfiConverterString.lower(identity),FfiConverterSequenceString.lower(defaultRelays),FfiConverterSequenceString.lower(bootstrapRelays),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.INSTANCE.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeAccountSummaryFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
    /**
     * signer is lowered by FfiConverterTypeExternalAccountSignerFfi. publicKey and the two relay
     * lists cross as ordinary lowered values.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `loginExternalSigner`(`publicKey`: String, `signer`: ExternalAccountSignerFfi, `defaultRelays`: List<String>, `bootstrapRelays`: List<String>): AccountSummaryFfi {
        return uniffiRustCallAsync(
            callWithPointer {
                // All lowered arguments are built inside the counted block, in declared order,
                // just before the native start call.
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


    /**
     * This is a blocking call that marks one timeline message as read and returns the updated
     * ChatListRowFfi. It uses the same row type as initializeChatReadState and chatList.
     */
    @Throws(MarmotKitException::class)
    override fun `markTimelineMessageRead`(`accountRef`: String, `groupIdHex`: String, `messageIdHex`: String): ChatListRowFfi {
        return FfiConverterTypeChatListRowFfi.lift(
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_mark_timeline_message_read( it, FfiConverterString.lower(`accountRef`), FfiConverterString.lower(`groupIdHex`), FfiConverterString.lower(`messageIdHex`),
                     _status)
}
}
    )
    }


    /**
     * groupIdHex is nullable here, unlike most methods, and goes through
     * FfiConverterOptionalString; limit is also optional. The result is a List of
     * AppMessageRecordFfi.
     */
    @Throws(MarmotKitException::class)
    override fun `messages`(`accountRef`: String, `groupIdHex`: String?, `limit`: kotlin.UInt?) : kotlin.collections.List<AppMessageRecordFfi> {
            // The lift wraps the whole callWithPointer expression, so decoding starts only after
            // the share has been returned.
            return FfiConverterSequenceTypeAppMessageRecordFfi.lift(callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_messages(it, FfiConverterString.lower(`accountRef`),FfiConverterOptionalString.lower(`groupIdHex`),FfiConverterOptionalUInt.lower(`limit`),
    
    _status)
}
    })
        }
        

    /**
     * This blocking call returns the native form of a member reference as a MemberRefFfi. Invalid
     * input surfaces as MarmotKitException through ErrorHandler.
     */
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


    /**
     * This blocking read returns the NotificationSettingsFfi record that
     * setLocalNotificationsEnabled and setNativePushEnabled also return after their changes.
     */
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
     * here.
     */
    override fun `npub`(`accountIdHex`: kotlin.String) : kotlin.String {
            // The String result is decoded after callWithPointer returns; only the native call
            // itself runs under the count.
            return FfiConverterString.lift(callWithPointer {
    // uniffiRustCall is used without a MarmotKitException handler.
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_npub(it, FfiConverterString.lower(`accountIdHex`),
    
    _status)
}
    })
        }
        

    /**
     * This blocking conversion of text into a MarkdownDocumentFfi needs no account. It uses
     * uniffiRustCall without an error handler and declares no exception.
     */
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


    /**
     * This suspending call lowers a file path and an endpoint String and lifts an
     * AuditLogUploadResultFfi once the native future completes.
     */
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



    /**
     * This takes no arguments: the native start call receives only the handle. The result is
     * lifted into AuditLogTrackerUpdateResultFfi.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `postAuditLogTrackerUpdate`(): AuditLogTrackerUpdateResultFfi {
        return uniffiRustCallAsync(
            callWithPointer {
                // The space and trailing comma after it are syntax only; no further argument is
                // passed.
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



    /**
     * This is the summary variant of promotion; promoteAdminDetailed takes the same three Strings
     * and returns GroupMutationResultFfi.
     */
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

    /**
     * This uses the u64 family with FfiConverterULong.lift, so the result is an unsigned 64-bit
     * value. republishKeyPackage and deleteAccountKeyPackage return ULong in the same way.
     */
    @Throws(MarmotKitException::class)
    override suspend fun publishNewKeyPackage(accountRef: kotlin.String): kotlin.ULong {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_publish_new_key_package(
        it,
        FfiConverterString.lower(accountRef),
        
    )
}
        ,
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterULong.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    /**
     * This suspending call publishes with two relay lists and yields Unit through the void family.
     * The return of uniffiRustCallAsync is therefore Unit.
     */
    @Throws(MarmotKitException::class)
    override suspend fun publishRelayLists(accountRef: kotlin.String, defaultRelays: List<kotlin.String>, bootstrapRelays: List<kotlin.String>) {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_publish_relay_lists(
        it,
        FfiConverterString.lower(accountRef),FfiConverterSequenceString.lower(defaultRelays),FfiConverterSequenceString.lower(bootstrapRelays),
        
    )
}
        ,
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    
    /**
     * profile is lowered by FfiConverterTypeUserProfileMetadataFfi, and the completed result is
     * lifted by the same converter. Callers receive the profile as the native side returns it,
     * which need not equal the object passed in.
     */
    @kotlin.jvm.Throws(MarmotKitException::class)override suspend fun publishUserProfile(accountRef: kotlin.String, profile: UserProfileMetadataFfi, defaultRelays: List<kotlin.String>, bootstrapRelays: List<kotlin.String>): UserProfileMetadataFfi {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_publish_user_profile(
        it,
        FfiConverterString.lower(accountRef),FfiConverterTypeUserProfileMetadataFfi.lower(profile),FfiConverterSequenceString.lower(defaultRelays),FfiConverterSequenceString.lower(bootstrapRelays),
        
    )
}
        ,
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeUserProfileMetadataFfi.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    
    /**
     * This blocking call returns a nullable PushRegistrationFfi. The optional converter yields
     * null when the native side returns no registration, while a failure status raises
     * MarmotKitException instead.
     */
    @kotlin.jvm.Throws(MarmotKitException::class)override fun pushRegistration(accountRef: kotlin.String): PushRegistrationFfi? {
            return FfiConverterOptionalTypePushRegistrationFfi.lift(
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_push_registration(
        
        it,
        FfiConverterString.lower(accountRef),_status)
}
}
    )
    }
    

    
    /**
     * This lists the account's quarantined groups asynchronously as a List of
     * AppQuarantinedGroupFfi. retryHydrateQuarantinedGroup takes one of those groups' hex ids.
     */
    @kotlin.jvm.Throws(MarmotKitException::class)override suspend fun quarantinedGroups(accountRef: kotlin.String): List<AppQuarantinedGroupFfi> {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_quarantined_groups(
        it,
        FfiConverterString.lower(accountRef),
        
    )
}
        ,
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeAppQuarantinedGroupFfi.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    
    /**
     * emoji is lowered as an ordinary String alongside the target message id. unreactFromMessage
     * takes the same arguments minus emoji.
     */
    @kotlin.jvm.Throws(MarmotKitException::class)override suspend fun reactToMessage(accountRef: kotlin.String, groupIdHex: kotlin.String, targetMessageId: kotlin.String, emoji: kotlin.String): SendSummaryFfi {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_react_to_message(
        it,
        FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),FfiConverterString.lower(targetMessageId),FfiConverterString.lower(emoji),
        
    )
}
        ,
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSendSummaryFfi.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    
    /**
     * The arguments are the same as promoteAdmin; here the completed buffer is decoded with
     * FfiConverterTypeGroupMutationResultFfi.
     */
    @kotlin.jvm.Throws(MarmotKitException::class)override suspend fun promoteAdminDetailed(accountRef: kotlin.String, groupIdHex: kotlin.String, memberRef: kotlin.String): GroupMutationResultFfi {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_promote_admin_detailed(
        it,
        FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),FfiConverterString.lower(memberRef),
        
    )
}
        ,
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeGroupMutationResultFfi.lift(it) },
        // Error FFI converter
        MarmotKitException.ErrorHandler,
    )
    }

    
    
    

    
    /**
     * The return type is inferred from the expression: the void family with lift { Unit } makes it
     * Unit. Changing the lift would silently change the public return type of this override.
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
    

    
    
    /**
     * signer is lowered by FfiConverterTypeExternalAccountSignerFfi, the same converter used by
     * loginExternalSigner. This call attaches it to an existing account reference and returns
     * Unit.
     */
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
     * This method declares no exception and passes UniffiNullRustCallStatusErrorHandler instead of
     * MarmotKitException.ErrorHandler, so no MarmotKitException is lifted from this future. The
     * result is a RelayHealthFfi record.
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
     * A blocking call. It runs on the caller's thread, and the counter is held for the
     * whole native call.
     */
    @Throws(MarmotKitException::class)override fun `relayTelemetrySettings`(): RelayTelemetrySettingsFfi {
            // The result is decoded with FfiConverterTypeRelayTelemetrySettingsFfi, the same
            // converter setRelayTelemetrySettings uses for its argument and its result.
            return FfiConverterTypeRelayTelemetrySettingsFfi.lift(
    callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_relay_telemetry_settings(
        it,  _status)
}
    }
    )
    }
    

    
    
    /**
     * This suspending call removes the account and yields Unit. Like the other void calls, it
     * still raises MarmotKitException through ErrorHandler.
     */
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
     * memberRefs is lowered as one sequence. The summary variant returns SendSummaryFfi;
     * removeMembersDetailed returns GroupMutationResultFfi for identical arguments.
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
    

    
    
    /**
     * Same lowering as removeMembers; only the native function and the result converter differ.
     */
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
    

    
    
    /**
     * endpoints is a List of AppBlobEndpointFfi records, lowered as a sequence by
     * FfiConverterSequenceTypeAppBlobEndpointFfi. The outcome is a SendSummaryFfi.
     */
    @Throws(MarmotKitException::class)override suspend fun `replaceEncryptedMediaBlobEndpoints`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `endpoints`: List<AppBlobEndpointFfi>): SendSummaryFfi
            = uniffiRustCallAsync(
        callWithPointer {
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
    

    
    
    
    /**
     * Reply to a specific message by id.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `replyToMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String, `text`: kotlin.String): SendSummaryFfi {
        // Four Strings are lowered in order: account, group, target message id, then reply text.
        // The lambdas are spread over several lines, but they call the same rust_buffer poll,
        // complete and free trio as the other record-returning calls.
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
        // The u64 family is paired with FfiConverterULong.lift, matching publishNewKeyPackage's
        // result type. Here the native start function is named with backticks, which does not
        // change the call.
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
        // This suspending call with an account and group pair returns a SendSummaryFfi.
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
        // The Boolean result crosses through the i8 family and FfiConverterBoolean.lift, as in
        // deleteGroupLocal.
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
        // This blocking call returns a secret as an ordinary Kotlin String, decoded after the
        // share is released. Failures raise MarmotKitException through ErrorHandler.
        return  FfiConverterString.lift(
    callWithPointer {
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
        // This suspending call lifts a SecureDeleteExpiredResultFfi from the completed buffer; the
        // work is scoped to one account and group.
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
        // This is the summary variant; selfDemoteAdminDetailed takes the same pair and returns
        // GroupMutationResultFfi. It also acquires its count share by an explicit loop instead of
        // callWithPointer.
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
     * This spells out callWithPointer's sequence by hand: take a share in a CAS loop, start the
     * native future with a fresh clone, release the share in finally, then await the future.
     * Example: count 1 before the call; the loop moves it to 2, the start call runs, the finally
     * sets it back to 1, and the await holds no share. If destroy ran meanwhile, the finally
     * reaches 0 and frees the native object.
     */
    @Throws(MarmotKitException::class)
    override suspend fun selfDemoteAdminDetailed(accountRef: String, groupIdHex: String): GroupMutationResultFfi {
            // Take a call reference so the object can't be freed while the call starts.
            while (true) {
                // The read, both tests and the CAS share one value of c. A failed CAS means
                // another thread moved the count, so the loop repeats with a fresh read.
                val c = this.callCounter.get()
                if (c == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                // This stops c + 1 from overflowing to a negative count that could never reach
                // zero again.
                if (c == Long.MAX_VALUE) {
                    throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
                }
                // Only a successful CAS leaves the loop, so exactly one share is taken per call.
                // The matching decrement sits in the finally block below.
                if (this.callCounter.compareAndSet(c, c + 1L)) {
                    break
                }
            }
            // The share is held only around producing the future handle. An exception from
            // cloning, lowering or the native start still runs the finally, so the count never
            // leaks upward.
            val future = try {
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_self_demote_admin_detailed(
                    uniffiClonePointer(), FfiConverterString.lower(accountRef), FfiConverterString.lower(groupIdHex), 
                )
            } finally {
                // Release the call reference; the last one cleans up the native object.
                if (this.callCounter.decrementAndGet() == 0L) {
                    // Running clean here frees the native object when destroy happened during this
                    // start call and no other call remains.
                    cleanable.clean()
                }
            }
            // The lambdas below name their parameter future, shadowing the local val. Each refers
            // to the handle that uniffiRustCallAsync passes in, which is the reason for the
            // class-level NAME_SHADOWING suppression.
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeGroupMutationResultFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }

    /**
     * This uses the same hand-written share, start, release and await sequence as
     * selfDemoteAdminDetailed. attachments is lowered as a sequence of MediaAttachmentReferenceFfi
     * records, and the optional caption goes through FfiConverterOptionalString.
     */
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
            // The lowered arguments are evaluated after uniffiClonePointer, inside the try, so a
            // failure in any lowering still reaches the finally and returns the share.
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
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeSendSummaryFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }
    
    /**
     * This uses the same counted sequence as sendMediaAttachments, but lowers a single
     * MediaAttachmentReferenceFfi record instead of a list. The caption is still optional.
     */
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
    /**
     * This uses the same counted start and release sequence; the three Strings cross in order as
     * account, group and text. Awaiting holds no share, so a long send does not delay destroy's
     * cleanup.
     */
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
    /**
     * This uses the hand-written counted sequence. It lowers the new inbox relay list and
     * bootstrapRelays and lifts the resulting AccountRelayListsFfi, the type accountRelayLists
     * also returns.
     */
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
            return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
                { FfiConverterTypeAccountRelayListsFfi.lift(it) },
                MarmotKitException.ErrorHandler,
                )
        }
    /**
     * This mirrors setAccountInboxRelays, with the same argument lowering and result type, but
     * calls the native function for the other relay list.
     */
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
    /**
     * This uses the hand-written counted sequence. settings is lowered and the stored result is
     * lifted by the same FfiConverterTypeAuditLogSettingsFfi, so the returned value is the one the
     * native side reports.
     */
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
            // The clone and the lowering happen inside the try, so an invalid settings value that
            // throws during lowering still releases the count share.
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
    
    
    /**
     * This blocking call passes an AuditLogTrackerConfigFfi and returns the config as the native
     * side reports it. Both directions use FfiConverterTypeAuditLogTrackerConfigFfi.
     */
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
    

    
    /**
     * archived is lowered through FfiConverterBoolean. The updated AppGroupRecordFfi comes back
     * through the rust_buffer family, the same record type that acceptGroupInvite returns.
     */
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

    

    
    /**
     * This is the blocking counterpart in the notification settings pair: it waits on the calling
     * thread and returns the updated NotificationSettingsFfi. setNativePushEnabled has the same
     * arguments but suspends instead.
     */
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

    

    
    /**
     * This takes the same account and Boolean pair as setLocalNotificationsEnabled, but starts a
     * native future and awaits it in uniffiRustCallAsync.
     */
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

    

    
    /**
     * The config record is lowered by FfiConverterTypeRelayTelemetryRuntimeConfigFfi. The void
     * family means nothing is returned beyond success or a MarmotKitException.
     */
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

    

    
    /**
     * This is the suspending setter for the settings record that relayTelemetrySettings reads
     * synchronously. The result is decoded with the same converter as the argument.
     */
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

    

    
    /**
     * This suspending call declares no exception and passes UniffiNullRustCallStatusErrorHandler,
     * like relayHealth. It starts the native shutdown; it does not call destroy, so the native
     * object stays allocated until destroy or close.
     */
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

    

    
    /**
     * This suspending call lifts an AccountSummaryFfi with the converter shared by login and
     * createIdentity.
     */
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



    /**
     * deleteKeyPackages is lowered through FfiConverterBoolean, and the completed buffer becomes a
     * SignOutOutcomeFfi.
     */
    @Throws(MarmotKitException::class)
    override suspend fun signOut(accountRef: kotlin.String, deleteKeyPackages: kotlin.Boolean) : SignOutOutcomeFfi {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_sign_out(
                    thisPtr,
                    FfiConverterString.lower(accountRef),
                    FfiConverterBoolean.lower(deleteKeyPackages),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeSignOutOutcomeFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }


    /**
     * This takes only the account reference and returns a WipeOutcomeFfi. It is a different native
     * function from signOut, not signOut with a flag.
     */
    @Throws(MarmotKitException::class)
    override suspend fun signOutAndWipe(accountRef: kotlin.String) : WipeOutcomeFfi {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_sign_out_and_wipe(
                    thisPtr,
                    FfiConverterString.lower(accountRef),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeWipeOutcomeFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }


    /**
     * This suspending call takes no arguments and yields Unit through the void family. Failures
     * surface as MarmotKitException from the await.
     */
    @Throws(MarmotKitException::class)
    override suspend fun start() {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_start(
                    thisPtr,
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_void(future) },
            { Unit },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }


    /**
     * streamIdHex is optional, and quicCandidates is lowered as a sequence, so an empty list
     * crosses as an empty sequence. The completed buffer becomes an AgentStreamStartFfi.
     */
    @Throws(MarmotKitException::class)
    override suspend fun startAgentTextStream(accountRef: kotlin.String, groupIdHex: kotlin.String, streamIdHex: kotlin.String?, quicCandidates: List<kotlin.String>) : AgentStreamStartFfi {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_start_agent_text_stream(
                    thisPtr,
                    FfiConverterString.lower(accountRef),
                    FfiConverterString.lower(groupIdHex),
                    FfiConverterOptionalString.lower(streamIdHex),
                    FfiConverterSequenceString.lower(quicCandidates),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeAgentStreamStartFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }


    /**
     * The pointer family is used because the result is a native object handle, not a buffer.
     * FfiConverterTypeChatListSubscription.lift wraps that handle in a ChatListSubscription. Its
     * arguments match the blocking chatList snapshot call.
     */
    @Throws(MarmotKitException::class)
    override suspend fun subscribeChatList(accountRef: kotlin.String, includeArchived: kotlin.Boolean) : ChatListSubscription {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_subscribe_chat_list(
                    thisPtr,
                    FfiConverterString.lower(accountRef),
                    FfiConverterBoolean.lower(includeArchived),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_pointer(future) },
            { FfiConverterTypeChatListSubscription.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }


    /**
     * This has the same shape as subscribeChatList, but yields a ChatsSubscription built from the
     * returned handle.
     */
    @Throws(MarmotKitException::class)
    override suspend fun subscribeChats(accountRef: kotlin.String, includeArchived: kotlin.Boolean) : ChatsSubscription {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_subscribe_chats(
                    thisPtr,
                    FfiConverterString.lower(accountRef),
                    FfiConverterBoolean.lower(includeArchived),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_pointer(future) },
            { FfiConverterTypeChatsSubscription.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }


    /**
     * This is the one blocking subscription call: the native function returns the handle directly
     * through a status-checked call, and FfiConverterTypeEventsSubscription.lift wraps it. It
     * passes no MarmotKitException handler and declares no exception.
     */
    override fun subscribeEvents(): EventsSubscription {
        return FfiConverterTypeEventsSubscription.lift(
            callWithPointer {
                uniffiRustCall() { _status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_subscribe_events(
                        it, _status)
                }
            }
        )
    }

    
    /**
     * The pointer family carries the returned handle, and
     * FfiConverterTypeGroupStateSubscription.lift turns it into a GroupStateSubscription for the
     * given account and group.
     */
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

    
    /**
     * groupIdHex and limit are both optional, as in the blocking messages call. The result is a
     * MessagesSubscription handle rather than a list.
     */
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

    
    /**
     * This takes no arguments: only the handle is passed. The pointer-family result is lifted into
     * a NotificationsSubscription.
     */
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

    
    /**
     * This takes the same optional group and limit as subscribeMessages, but calls the native
     * timeline function and wraps the result as a TimelineMessagesSubscription.
     */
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

    
    /**
     * This blocking call takes no arguments and returns a String. Here the status parameter is
     * spelled out as uniffiRustCallStatus with its type, which does not change behaviour.
     */
    @Throws(MarmotKitException::class)override fun `telemetryInstallId`(): kotlin.String {
        return FfiConverterString.lift(
            callWithPointer {
                uniffiRustCallWithError(MarmotKitException.ErrorHandler) { uniffiRustCallStatus: UniffiRustCallStatus ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_telemetry_install_id(
                        it, uniffiRustCallStatus)
                }
            })
    }
    

    /**
     * query is a TimelineMessageQueryFfi record lowered by its converter. The blocking result is
     * one TimelinePageFfi, a page rather than a live subscription.
     */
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
    

    
    /**
     * This reverses reactToMessage for targetMessageId, takes no emoji, and returns a
     * SendSummaryFfi.
     */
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

    
    /**
     * url, dim and thumbhash are each optional Strings lowered by FfiConverterOptionalString, so
     * any of them can cross as absent independently. The trailing comma in the parameter list is
     * syntax only.
     */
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

    /**
     * name and description are optional, so either can be left null and crosses as absent. The
     * lift is passed as a function reference, FfiConverterTypeSendSummaryFfi::lift, which behaves
     * the same as a lambda calling lift.
     */
    @Throws(MarmotKitException::class)
    override suspend fun updateGroupProfile(
        accountRef: String,
        groupIdHex: String,
        name: String?,
        description: String?,
    ): SendSummaryFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_update_group_profile(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
                FfiConverterOptionalString.lower(name),
                FfiConverterOptionalString.lower(description),
            )
        },
        { future, callback, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(
                future,
                callback,
                continuation,
            )
        },
        { future, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(
                future,
                continuation,
            )
        },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        FfiConverterTypeSendSummaryFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * disappearingMessageSecs is a ULong lowered by FfiConverterULong, so the full unsigned 64-bit
     * range crosses unchanged; a value of 0 is passed through as 0. The result is a
     * SendSummaryFfi.
     */
    @Throws(MarmotKitException::class)
    override suspend fun updateMessageRetention(
        accountRef: String,
        groupIdHex: String,
        disappearingMessageSecs: ULong,
    ): SendSummaryFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_update_message_retention(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
                FfiConverterULong.lower(disappearingMessageSecs),
            )
        },
        { future, callback, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(
                future,
                callback,
                continuation,
            )
        },
        { future, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(
                future,
                continuation,
            )
        },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        FfiConverterTypeSendSummaryFfi::lift,
        MarmotKitException.ErrorHandler,
    )


    /**
     * request is a MediaUploadRequestFfi record lowered by its converter. The completed buffer is
     * decoded by FfiConverterTypeMediaUploadResultFfi::lift.
     */
    @Throws(MarmotKitException::class)
    override suspend fun uploadMedia(
        accountRef: String,
        groupIdHex: String,
        request: MediaUploadRequestFfi,
    ): MediaUploadResultFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_upload_media(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
                FfiConverterTypeMediaUploadRequestFfi.lower(request),
            )
        },
        { future, callback, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(
                future,
                callback,
                continuation,
            )
        },
        { future, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(
                future,
                continuation,
            )
        },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        FfiConverterTypeMediaUploadResultFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * platform is lowered by FfiConverterTypePushPlatformFfi and relayHint is optional. The
     * rawToken and serverPubkeyHex Strings pass through unchanged. The stored registration is
     * returned as a PushRegistrationFfi, the same type pushRegistration reads back as nullable.
     */
    @Throws(MarmotKitException::class)
    override suspend fun upsertPushRegistration(
        accountRef: String,
        platform: PushPlatformFfi,
        rawToken: String,
        serverPubkeyHex: String,
        relayHint: String?,
    ): PushRegistrationFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_upsert_push_registration(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterTypePushPlatformFfi.lower(platform),
                FfiConverterString.lower(rawToken),
                FfiConverterString.lower(serverPubkeyHex),
                FfiConverterOptionalString.lower(relayHint),
            )
        },
        { future, callback, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(
                future,
                callback,
                continuation,
            )
        },
        { future, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(
                future,
                continuation,
            )
        },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
        FfiConverterTypePushRegistrationFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * Unlike the suspending methods this call is synchronous and blocks the calling thread until
     * the native side returns. A null result means the native side returned no profile, not an error.
     * Errors arrive through _status and are rethrown as MarmotKitException by ErrorHandler.
     */
    @Throws(MarmotKitException::class)
    override fun userProfile(accountIdHex: String): UserProfileMetadataFfi? =
        FfiConverterOptionalTypeUserProfileMetadataFfi.lift(callWithPointer { uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status -> UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_user_profile(it, FfiConverterString.lower(accountIdHex), _status) } })

    /**
     * Subscribe to a sender's agent text stream.
     *
     * `streamIdHex` is optional.
     */
    @Throws(MarmotKitException::class)
    override suspend fun watchAgentTextStream(
        accountRef: String,
        groupIdHex: String,
        streamIdHex: String?,
        serverCertDer: ByteArray?,
        insecureLocal: Boolean,
    ): AgentStreamSubscription = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_watch_agent_text_stream(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
                FfiConverterOptionalString.lower(streamIdHex),
                FfiConverterOptionalByteArray.lower(serverCertDer),
                FfiConverterBoolean.lower(insecureLocal),
            )
        },
        { future, callback, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_pointer(
                future,
                callback,
                continuation,
            )
        },
        { future, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_pointer(
                future,
                continuation,
            )
        },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_pointer(future) },
        FfiConverterTypeAgentStreamSubscription::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * This companion is empty; it gives code elsewhere a Marmot.Companion receiver for extension
     * members.
     */
    companion object
    
}
