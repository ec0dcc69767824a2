package dev.ipf.marmotkit

/**
 * Instances wrap a native handle. Every method reaches that handle only through callWithPointer.
 * Because the class is AutoCloseable, use {} or close() releases the handle when the caller is
 * done with it.
 */
open class Marmot : Disposable, AutoCloseable, MarmotInterface {
    /**
     * Unlike the other methods this call is synchronous and blocks the calling thread until the
     * native side returns. A null result means the native side returned no profile, not an error.
     * Errors arrive through _status and are rethrown as MarmotKitException by ErrorHandler.
     */
    @Throws(MarmotKitException::class)
    override fun userProfile(accountIdHex: String): UserProfileMetadataFfi? =
        FfiConverterOptionalTypeUserProfileMetadataFfi.lift(callWithPointer { uniffiRustCallWithError(MarmotKitException.ErrorHandler) { _status -> UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_user_profile(it, FfiConverterString.lower(accountIdHex), _status) } })


    /**
     * Every async method follows one pattern. callWithPointer borrows the native handle only while
     * the future is created. The poll, complete and free lambdas must all use the same suffix as
     * the native return type, and the lift function must read that same shape. Mixing suffixes,
     * for example polling as rust_buffer but completing as i8, would read the result in the wrong
     * layout.
     */
    @Throws(MarmotKitException::class)
    override suspend fun collectNotificationsAfterWake(
        maxWaitMs: UInt,
        source: NotificationWakeSourceFfi,
    ): BackgroundNotificationCollectionFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_collect_notifications_after_wake(
                thisPtr,
                FfiConverterUInt.lower(maxWaitMs),
                FfiConverterTypeNotificationWakeSourceFfi.lower(source),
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
        FfiConverterTypeBackgroundNotificationCollectionFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * bootstrapRelays is lowered as a string sequence. An empty list is a valid value at this
     * layer and is passed through unchanged.
     */
    @Throws(MarmotKitException::class)
    override suspend fun accountKeyPackages(
        accountRef: String,
        bootstrapRelays: List<String>,
    ): List<AccountKeyPackageFfi> = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_account_key_packages(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterSequenceString.lower(bootstrapRelays),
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
        FfiConverterSequenceTypeAccountKeyPackageFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * Create a new local identity and account.
     */
    @Throws(MarmotKitException::class)
    override suspend fun createIdentity(
        defaultRelays: List<String>,
        bootstrapRelays: List<String>,
    ): AccountSummaryFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_create_identity(
                thisPtr,
                FfiConverterSequenceString.lower(defaultRelays),
                FfiConverterSequenceString.lower(bootstrapRelays),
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
        FfiConverterTypeAccountSummaryFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * Run the bounded account catch-up.
     */
    @Throws(MarmotKitException::class)
    override suspend fun catchUpAccounts() =
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_catch_up_accounts(
                    thisPtr,
                )
            },
            { future, callback, continuation ->
                UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_void(
                    future,
                    callback,
                    continuation,
                )
            },
            { future, continuation ->
                UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_void(
                    future,
                    continuation,
                )
            },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_void(future) },
            { Unit },
            MarmotKitException.ErrorHandler,
        )

    /**
     * The group result comes back as a single String carried in a rust_buffer. Because of that,
     * String results use the rust_buffer poll, complete and free set here rather than a pointer or
     * integer set.
     */
    @Throws(MarmotKitException::class)
    override suspend fun createGroup(
        accountRef: String,
        name: String,
        memberRefs: List<String>,
        description: String,
    ): String = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_create_group(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(name),
                FfiConverterSequenceString.lower(memberRefs),
                FfiConverterString.lower(description),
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
        FfiConverterString::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * A native failure does not reach a callback. It is raised as MarmotKitException from this
     * suspending call through ErrorHandler, so callers handle it with try/catch around the call.
     */
    @Throws(MarmotKitException::class)
    override suspend fun acceptGroupInvite(
        accountRef: String,
        groupIdHex: String,
    ): AppGroupRecordFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_accept_group_invite(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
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
        FfiConverterTypeAppGroupRecordFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * The result type differs from acceptGroupInvite even though the arguments are the same.
     * Changing one of these two methods does not change the other's converter.
     */
    @Throws(MarmotKitException::class)
    override suspend fun declineGroupInvite(
        accountRef: String,
        groupIdHex: String,
    ): GroupInviteDeclineResultFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_decline_group_invite(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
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
        FfiConverterTypeGroupInviteDeclineResultFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * The result is a structured AuditLogDeleteResultFfi rather than a Boolean. This is why the
     * method uses the rust_buffer set and not the i8 set that deleteGroupLocal uses.
     */
    @Throws(MarmotKitException::class)
    override suspend fun deleteAuditLogFile(
        path: String,
    ): AuditLogDeleteResultFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_delete_audit_log_file(
                thisPtr,
                FfiConverterString.lower(path),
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
        FfiConverterTypeAuditLogDeleteResultFfi::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * Delete local group state for this account.
     */
    @Throws(MarmotKitException::class)
    override suspend fun deleteGroupLocal(
        accountRef: String,
        groupIdHex: String,
    ): Boolean = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_delete_group_local(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
            )
        },
        { future, callback, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_i8(
                future,
                callback,
                continuation,
            )
        },
        { future, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_i8(
                future,
                continuation,
            )
        },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_i8(future) },
        FfiConverterBoolean::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * Delete a timeline message by id.
     */
    @Throws(MarmotKitException::class)
    override suspend fun deleteMessage(
        accountRef: String,
        groupIdHex: String,
        targetMessageId: String,
    ): SendSummaryFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_delete_message(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
                FfiConverterString.lower(targetMessageId),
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
     * The result travels through the u64 future set and FfiConverterULong, so the full unsigned
     * range 0..18446744073709551615 is representable. Values above Long.MAX_VALUE are still
     * positive here.
     */
    @Throws(MarmotKitException::class)
    override suspend fun deleteAccountKeyPackage(
        accountRef: String,
        eventIdHex: String,
        relays: List<String>,
    ): ULong = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_delete_account_key_package(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(eventIdHex),
                FfiConverterSequenceString.lower(relays),
            )
        },
        { future, callback, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_u64(
                future,
                callback,
                continuation,
            )
        },
        { future, continuation ->
            UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_u64(
                future,
                continuation,
            )
        },
        { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_u64(future) },
        FfiConverterULong::lift,
        MarmotKitException.ErrorHandler,
    )

    /**
     * null and "" reach the native side as different values. OptionalString encodes null as
     * "absent" and "" as present with length 0, so a caller must not turn one into the other when
     * it means "leave unchanged" rather than "clear".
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
     * disappearingMessageSecs is unsigned 64-bit. A Kotlin Long passed through toULong() wraps on
     * negatives, so -1L arrives as 18446744073709551615 seconds rather than being rejected here.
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
     * A null avatarUrl is sent as an absent optional, which is distinct from an empty string. See
     * the note on updateGroupProfile.
     */
    @Throws(MarmotKitException::class)
    override suspend fun updateGroupAvatarUrl(
        accountRef: String,
        groupIdHex: String,
        avatarUrl: String?,
    ): SendSummaryFfi = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_update_group_avatar_url(
                thisPtr,
                FfiConverterString.lower(accountRef),
                FfiConverterString.lower(groupIdHex),
                FfiConverterOptionalString.lower(avatarUrl),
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
     * request is lowered inside the callWithPointer block, before the native future exists. Its
     * converter therefore runs on the calling coroutine, not inside the polling loop.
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
     * relayHint is the only optional argument. platform is lowered through its enum converter, so
     * each PushPlatformFfi value must have a matching case on the native side.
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

    @Throws(MarmotKitException::class)
    override suspend fun clearPushRegistration(accountRef: String) {
        // This uses a block body, so the function returns Unit no matter what the lift lambda
        // yields. The void poll, complete and free set must stay paired with { Unit }, because no
        // value crosses the boundary.
        uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_clear_push_registration(
                    thisPtr,
                    FfiConverterString.lower(accountRef),
                )
            },
            { future, callback, continuation ->
                UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_void(
                    future,
                    callback,
                    continuation,
                )
            },
            { future, continuation ->
                UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_void(
                    future,
                    continuation,
                )
            },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_void(future) },
            { Unit },
            MarmotKitException.ErrorHandler,
        )
    }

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
}
