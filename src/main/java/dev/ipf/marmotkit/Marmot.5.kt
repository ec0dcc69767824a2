package dev.ipf.marmotkit

/**
 * Each call borrows the native object through callWithPointer, so the object stays valid for that
 * call. Closing or disposing it releases the native side, and later calls must not be made.
 */
open class Marmot : Disposable, AutoCloseable, MarmotInterface {

    /**
     * The native call returns a future that is polled, completed and freed with the rust_buffer
     * variants. These must match how the result is returned, because the completed buffer is
     * decoded by the lift step into the record. The error handler turns a native failure into
     * MarmotKitException.
     */
    @Throws(MarmotKitException::class)
    override suspend fun groupPushDebugInfo(
        accountRef: kotlin.String,
        groupIdHex: kotlin.String
    ): GroupPushDebugInfoFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_group_push_debug_info`(thisPtr,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),
                )
            },
            { future, callback, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeGroupPushDebugInfoFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
    /**
     * Baseline-on-first-open: if no state row, seed with last_read=now, unread=0.
     * Returns the resulting row, or None if group not found. Idempotent.
     */@Throws(MarmotKitException::class)
    override fun initializeChatReadState(accountRef: kotlin.String, groupIdHex: kotlin.String): ChatListRowFfi? =
        callWithPointer {
    // The status slot carries any native error out of the call. The error handler raises it as
    // MarmotKitException before the result is decoded, so lifting never sees a failed result.
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_initialize_chat_read_state`(it, 
        FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),_status)
}
        }.let {
            // The optional converter yields null when the native side reports no row, which the
            // contract above ties to an unknown group.
            FfiConverterOptionalTypeChatListRowFfi.lift(it)
        }
    

    

    
    /**
     * Arguments are lowered in the exact order the native function expects: account, group, then
     * the member list. Reordering them would pass values into the wrong parameters.
     */
    @Throws(MarmotKitException::class)
    override suspend fun inviteMembers(accountRef: kotlin.String, groupIdHex: kotlin.String, memberRefs: List<kotlin.String>): SendSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_invite_members`(thisPtr,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),FfiConverterSequenceString.lower(memberRefs),
                )
            },
            { future, callback, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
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
                UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_invite_members_detailed`(thisPtr,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),FfiConverterSequenceString.lower(memberRefs),
                )
            },
            { future, callback, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeGroupMutationResultFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
    /**
     * This uses uniffiRustCall with no error handler because the method declares no
     * MarmotKitException. A native failure here is therefore not surfaced as that exception.
     */
    override fun isStopping(): kotlin.Boolean =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_is_stopping`(it, _status)
}
        }.let {
            // The native side returns its flag in a raw form that FfiConverterBoolean turns into a
            // Kotlin Boolean.
            FfiConverterBoolean.lift(it)
        }
    

    
    /**
     * Like the other async calls, leaving resolves only after the native future completes.
     * Cancelling the coroutine still frees the future through the free callback.
     */
    @Throws(MarmotKitException::class)
    override suspend fun leaveGroup(accountRef: kotlin.String, groupIdHex: kotlin.String): SendSummaryFfi =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_leave_group`(thisPtr,
                    FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),
                )
            },
            { future, callback, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeSendSummaryFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
    @Throws(MarmotKitException::class)
    override fun listAccounts(): List<AccountSummaryFfi> =
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_list_accounts`(it, _status)
}
        }.let {
            FfiConverterSequenceTypeAccountSummaryFfi.lift(it)
        }
    

    
    /**
     * A null limit is lowered as an absent optional rather than zero, so the native side can tell
     * "no limit given" apart from a limit of 0.
     */
    @Throws(MarmotKitException::class)
    override fun listMedia(accountRef: kotlin.String, groupIdHex: kotlin.String, limit: kotlin.UInt?): List<MediaRecordFfi> =
        callWithPointer {
    uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status ->
    UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_list_media`(it, 
        FfiConverterString.lower(accountRef),FfiConverterString.lower(groupIdHex),FfiConverterOptionalUInt.lower(limit),_status)
}
        }.let {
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
                UniffiLib.`uniffi_marmot_uniffi_fn_method_marmot_login`(thisPtr,
                    FfiConverterString.lower(identity),FfiConverterSequenceString.lower(defaultRelays),FfiConverterSequenceString.lower(bootstrapRelays),
                )
            },
            { future, callback, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_poll_rust_buffer`(future, callback, continuation) },
            { future, continuation -> UniffiLib.`ffi_marmot_uniffi_rust_future_complete_rust_buffer`(future, continuation) },
            { future -> UniffiLib.`ffi_marmot_uniffi_rust_future_free_rust_buffer`(future) },
            // lift function
            { FfiConverterTypeAccountSummaryFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )

    
}
