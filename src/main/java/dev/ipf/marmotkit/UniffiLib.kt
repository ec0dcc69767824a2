/*
 * Binds Kotlin to a native library through JNA, with one interface method per exported symbol and
 * a single lazily loaded instance. Calls come in a few shapes. Synchronous functions report
 * failure through a UniffiRustCallStatus argument and return a value, pointer or RustBuffer.
 * Asynchronous functions return a Long future handle that the rust_future poll, complete and free
 * family drives. Native objects are managed through free and clone pairs on their pointers.
 * Loading, the contract version check and signer callback registration run once, on first access
 * to INSTANCE, and the rustbuffer functions allocate, grow and release the buffers that carry
 * serialized arguments and results.
 */
package dev.ipf.marmotkit

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// JNA binding to the native "marmot_uniffi" library. Each function name
// must match the symbol exported by the native code.
internal interface UniffiLib : Library {
    /**
     * Holds the two process-wide values. Both use Kotlin's default synchronized lazy, so
     * concurrent first accesses run each initializer only once. An initializer that throws leaves
     * its value unset, so the next access runs the whole block again.
     */
    companion object {
        /**
         * Callers reach native code only through this value, so the first access pays for loading,
         * the version check and callback registration. While the library can't be found or
         * rejected, every access retries the block and throws again rather than caching a failure.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // Native.load returns a proxy that implements this interface for the name
            // findLibraryName returns. JNA looks each symbol up when that method is first invoked,
            // not at load time. A declaration with no matching export therefore loads without
            // complaint and fails only when it is called.
            val lib =
            Native.load<UniffiLib>(
                findLibraryName(
                    componentName = "marmot_uniffi",
                ),
                UniffiLib::class.java
            )
            // Runs before the proxy is published. If this call throws, the lazy block fails and
            // INSTANCE stays unset, so no caller ever holds a library whose call layout disagrees
            // with these declarations.
            uniffiCheckContractApiVersion(lib)
            // Runs after the version check and before INSTANCE is returned, so
            // login_external_signer and register_external_signer, which are reached only through
            // INSTANCE, can never be called before this registration has run.
            uniffiCallbackInterfaceExternalAccountSignerFfi.register(lib)
            // The last expression of the lazy block becomes INSTANCE's value, and only after both
            // checks above have completed without throwing.
            lib
        }

        /**
         * Kept apart from INSTANCE, so creating the cleaner does not load the native library and
         * loading the library does not create the cleaner. It is built on first access and then
         * shared by every caller.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * Releases the native object behind ptr, after which that pointer must not be passed to any
     * function again. Call it exactly once per pointer, counting pointers returned by the matching
     * clone. JNA passes the status structure by reference, so native code writes any error into it
     * instead of throwing.
     */
    fun uniffi_marmot_uniffi_fn_free_agentstreamsubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    /**
     * Returns a pointer that the caller owns in addition to ptr. Each pointer obtained this way
     * needs its own matching free, and a failed clone is reported only through uniffi_out_err.
     */
    fun uniffi_marmot_uniffi_fn_clone_agentstreamsubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * No status argument and a Long result mark an asynchronous call. The Long is a future handle
     * that is driven with an ffi_marmot_uniffi_rust_future_poll_* function and finished with the
     * matching complete_*, where any error finally appears. The handle is then released with the
     * matching free_*. This declaration doesn't show which suffix fits the native result type.
     */
    fun uniffi_marmot_uniffi_fn_method_agentstreamsubscription_next(`ptr`: Pointer, 
        ): Long

    /**
     * Synchronous, so the result arrives at once as a RustBuffer passed by value that the caller
     * then owns. Check uniffi_out_err before reading the buffer, then release it with
     * ffi_marmot_uniffi_rustbuffer_free.
     */
    fun uniffi_marmot_uniffi_fn_method_agentstreamsubscription_stream_id_hex(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Follows the same once-per-pointer rule as the other free functions, including for pointers
     * obtained from clone_chatlistsubscription.
     */
    fun uniffi_marmot_uniffi_fn_free_chatlistsubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_chatlistsubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * The object has two asynchronous entry points, next and next_update. Each call returns its
     * own future handle, which has to be completed or cancelled and then freed independently of
     * the other's.
     */
    fun uniffi_marmot_uniffi_fn_method_chatlistsubscription_next(`ptr`: Pointer, 
        ): Long

    fun uniffi_marmot_uniffi_fn_method_chatlistsubscription_next_update(`ptr`: Pointer, 
        ): Long

    /**
     * Unlike next, snapshot returns straight away with its result serialized into a buffer, so it
     * never needs the future functions.
     */
    fun uniffi_marmot_uniffi_fn_method_chatlistsubscription_snapshot(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_marmot_uniffi_fn_free_chatssubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_chatssubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Returns a future handle like the other next methods. The snapshot below reads the same
     * object synchronously.
     */
    fun uniffi_marmot_uniffi_fn_method_chatssubscription_next(`ptr`: Pointer, 
        ): Long

    fun uniffi_marmot_uniffi_fn_method_chatssubscription_snapshot(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Pairs with subscribe_events, which hands out this object's pointer directly instead of
     * through a future.
     */
    fun uniffi_marmot_uniffi_fn_free_eventssubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_eventssubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * The events object has only next, and no snapshot method.
     */
    fun uniffi_marmot_uniffi_fn_method_eventssubscription_next(`ptr`: Pointer, 
        ): Long

    /**
     * ExternalAccountSignerFfi is the one type here that has both object functions (free, clone,
     * methods) and a callback vtable initializer, init_callback_vtable_externalaccountsignerffi.
     */
    fun uniffi_marmot_uniffi_fn_free_externalaccountsignerffi(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_externalaccountsignerffi(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * All six signer methods are synchronous. Each takes its inputs as by-value buffers and
     * returns a buffer, with failure reported in uniffi_out_err. Buffers passed as arguments
     * belong to the native side once the call is made, so the caller does not free them
     * afterwards.
     */
    fun uniffi_marmot_uniffi_fn_method_externalaccountsignerffi_nip04_decrypt(`ptr`: Pointer,`publicKey`: RustBuffer.ByValue,`encryptedContent`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_externalaccountsignerffi_nip04_encrypt(`ptr`: Pointer,`publicKey`: RustBuffer.ByValue,`content`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_externalaccountsignerffi_nip44_decrypt(`ptr`: Pointer,`publicKey`: RustBuffer.ByValue,`payload`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_externalaccountsignerffi_nip44_encrypt(`ptr`: Pointer,`publicKey`: RustBuffer.ByValue,`content`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_externalaccountsignerffi_public_key(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * unsignedEventJson crosses as a buffer struct. JNA sees only that struct, so a buffer built
     * with some other encoding is not caught at this boundary.
     */
    fun uniffi_marmot_uniffi_fn_method_externalaccountsignerffi_sign_event(`ptr`: Pointer,`unsignedEventJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_marmot_uniffi_fn_free_groupstatesubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_groupstatesubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_marmot_uniffi_fn_method_groupstatesubscription_next(`ptr`: Pointer, 
        ): Long

    /**
     * Synchronous counterpart to next on the group state object: the current value comes back in a
     * caller-owned buffer.
     */
    fun uniffi_marmot_uniffi_fn_method_groupstatesubscription_snapshot(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Releases a Marmot object made by uniffi_marmot_uniffi_fn_constructor_marmot_new.
     * Subscriptions and futures obtained through it are separate pointers or handles, each with
     * its own free function.
     */
    fun uniffi_marmot_uniffi_fn_free_marmot(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_marmot(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Most Marmot operations have this asynchronous shape: the receiver pointer plus buffer
     * arguments, returning a future handle. JNA matches by symbol name and passes arguments by
     * position only, so the Kotlin parameter names are ignored. The order and types must match the
     * native signature exactly, and a mismatch is not detected before the call.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_accept_group_invite(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    /**
     * A synchronous lookup, whose result and error are both available as soon as the call returns.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_account_id_hex(`ptr`: Pointer,`reference`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_account_inbox_relays(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Asynchronous even though it only reads, so its result is read through the future's complete
     * call rather than returned here.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_account_key_packages(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`bootstrapRelays`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_account_nip65_relays(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_account_relay_lists(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Takes only the receiver and returns synchronously, so failure is known only from
     * uniffi_out_err.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_account_unread_summary(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_audit_log_files(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_audit_log_settings(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Takes only the receiver and returns a future handle, so completion and errors are observed
     * through the future functions.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_catch_up_accounts(`ptr`: Pointer, 
    ): Long

    /**
     * Booleans cross as a single Byte, 1 for true and 0 for false. The synchronous chat_list and
     * the asynchronous subscribe_chat_list take the same accountRef and includeArchived pair.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_chat_list(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`includeArchived`: Byte,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_clear_push_registration(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue, 
    ): Long

    /**
     * maxWaitMs crosses as a plain 32-bit Int rather than a buffer. The largest value it can hold
     * is 2,147,483,647 ms, about 24.8 days, while source travels as a buffer.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_collect_notifications_after_wake(`ptr`: Pointer,`maxWaitMs`: Int,`source`: RustBuffer.ByValue, 
    ): Long

    /**
     * memberRefs arrives as a single buffer, so the native signature has exactly one argument for
     * it no matter how many members are named.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_create_group(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,`memberRefs`: RustBuffer.ByValue,`description`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_create_identity(`ptr`: Pointer,`defaultRelays`: RustBuffer.ByValue,`bootstrapRelays`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_decline_group_invite(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    /**
     * Four arguments after the receiver, all buffers, and the result comes back through a future
     * handle.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_delete_account_key_package(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`eventIdHex`: RustBuffer.ByValue,`relays`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_delete_audit_log_file(`ptr`: Pointer,`path`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_delete_group_local(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_delete_message(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`targetMessageId`: RustBuffer.ByValue, 
    ): Long

    /**
     * demote_admin and demote_admin_detailed have identical parameter lists. Because JNA
     * dispatches by name, calling one where the other was meant compiles and runs, and the future
     * then yields the other function's result type.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_demote_admin(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`memberRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_demote_admin_detailed(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`memberRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_display_name(`ptr`: Pointer,`accountIdHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_download_group_blossom_image(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_download_media(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`reference`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_edit_message(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`targetMessageId`: RustBuffer.ByValue,`content`: RustBuffer.ByValue, 
    ): Long

    /**
     * Synchronous: the passphrase buffer is consumed by the call, and the result comes back in a
     * buffer the caller must free.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_export_encrypted_secret_key(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`passphrase`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Each of the group_* reads below takes accountRef and groupIdHex and returns a future handle,
     * even though they only look data up.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_group_details(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_group_management_state(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_group_members(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_group_mls_state(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_group_push_debug_info(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_initialize_chat_read_state(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_invite_members(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`memberRefs`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_invite_members_detailed(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`memberRefs`: RustBuffer.ByValue, 
    ): Long

    /**
     * The Boolean result comes back as a Byte from a synchronous call, so it can be checked
     * without creating a future.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_is_stopping(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    fun uniffi_marmot_uniffi_fn_method_marmot_leave_group(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_list_accounts(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Here limit is a buffer, not an Int, so it is a serialized value and not a raw count. Compare
     * count in the paginate methods, which is a plain Int.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_list_media(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`limit`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_login(`ptr`: Pointer,`identity`: RustBuffer.ByValue,`defaultRelays`: RustBuffer.ByValue,`bootstrapRelays`: RustBuffer.ByValue, 
    ): Long

    /**
     * The signer crosses as a raw Pointer in the middle of buffer arguments. JNA cannot tell what
     * the pointer refers to, so any Pointer is accepted and passed on unchanged.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_login_external_signer(`ptr`: Pointer,`publicKey`: RustBuffer.ByValue,`signer`: Pointer,`defaultRelays`: RustBuffer.ByValue,`bootstrapRelays`: RustBuffer.ByValue, 
    ): Long

    /**
     * Synchronous, with the outcome returned in a buffer rather than through a future.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_mark_timeline_message_read(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`messageIdHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_messages(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`limit`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_normalize_member_ref(`ptr`: Pointer,`memberRef`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_notification_settings(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_npub(`ptr`: Pointer,`accountIdHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * A synchronous call that takes text in a buffer and returns its result in another buffer
     * owned by the caller.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_parse_markdown(`ptr`: Pointer,`text`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_post_audit_log_file(`ptr`: Pointer,`path`: RustBuffer.ByValue,`endpoint`: RustBuffer.ByValue, 
    ): Long

    /**
     * Takes only the receiver and returns a future handle.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_post_audit_log_tracker_update(`ptr`: Pointer, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_promote_admin(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`memberRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_promote_admin_detailed(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`memberRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_publish_new_key_package(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_publish_relay_lists(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`defaultRelays`: RustBuffer.ByValue,`bootstrapRelays`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_publish_user_profile(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`profile`: RustBuffer.ByValue,`defaultRelays`: RustBuffer.ByValue,`bootstrapRelays`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_push_registration(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Asynchronous list query, so its result has to be read through the rust_buffer or other
     * matching complete function on the returned handle.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_quarantined_groups(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_react_to_message(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`targetMessageId`: RustBuffer.ByValue,`emoji`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_refresh_profile(`ptr`: Pointer,`accountIdHex`: RustBuffer.ByValue,`relays`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_register_external_signer(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`signer`: Pointer, 
    ): Long

    /**
     * Receiver-only asynchronous call, so completion and errors are observed through the future
     * functions.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_relay_health(`ptr`: Pointer, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_relay_telemetry_settings(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_remove_account(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_remove_members(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`memberRefs`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_remove_members_detailed(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`memberRefs`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_replace_encrypted_media_blob_endpoints(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`endpoints`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_reply_to_message(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`targetMessageId`: RustBuffer.ByValue,`text`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_republish_key_package(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_retry_group_convergence(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_retry_hydrate_quarantined_group(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    /**
     * Synchronous, so its result is in a caller-owned buffer as soon as the status shows success.
     * That buffer needs ffi_marmot_uniffi_rustbuffer_free afterwards.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_reveal_nsec(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_secure_delete_expired(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_self_demote_admin(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_self_demote_admin_detailed(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_send_media_attachments(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`attachments`: RustBuffer.ByValue,`caption`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_send_media_reference(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`reference`: RustBuffer.ByValue,`caption`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_send_text(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`text`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_set_account_inbox_relays(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`relays`: RustBuffer.ByValue,`bootstrapRelays`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_set_account_nip65_relays(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`relays`: RustBuffer.ByValue,`bootstrapRelays`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_set_audit_log_settings(`ptr`: Pointer,`settings`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_set_audit_log_tracker_config(`ptr`: Pointer,`config`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * archived is a Boolean lowered to a Byte, while the call itself is asynchronous.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_set_group_archived(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`archived`: Byte, 
    ): Long

    /**
     * set_local_notifications_enabled is synchronous while set_native_push_enabled is
     * asynchronous, even though both take accountRef and an enabled Byte. Their wrappers therefore
     * report errors at different points.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_set_local_notifications_enabled(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`enabled`: Byte,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_set_native_push_enabled(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`enabled`: Byte, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_set_relay_telemetry_runtime_config(`ptr`: Pointer,`config`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_set_relay_telemetry_settings(`ptr`: Pointer,`settings`: RustBuffer.ByValue, 
    ): Long

    /**
     * shutdown and start both take only the receiver and return future handles. These declarations
     * impose no order between them.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_shutdown(`ptr`: Pointer, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_sign_in_account(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue, 
    ): Long

    /**
     * deleteKeyPackages is a Byte-encoded Boolean passed after the buffer argument.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_sign_out(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`deleteKeyPackages`: Byte, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_sign_out_and_wipe(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_start(`ptr`: Pointer, 
    ): Long

    /**
     * Four buffer arguments, ending with quicCandidates, and the result comes back through a
     * future handle.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_start_agent_text_stream(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`streamIdHex`: RustBuffer.ByValue,`quicCandidates`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_subscribe_chat_list(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`includeArchived`: Byte, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_subscribe_chats(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`includeArchived`: Byte, 
    ): Long

    /**
     * The only subscribe function here that is synchronous. It returns the subscription pointer
     * directly, reports failure in uniffi_out_err, and that pointer must later be released with
     * free_eventssubscription.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_subscribe_events(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer

    fun uniffi_marmot_uniffi_fn_method_marmot_subscribe_group_state(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_subscribe_messages(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`limit`: RustBuffer.ByValue, 
    ): Long

    /**
     * Takes only the receiver and returns a future, whose result is read through a complete
     * function.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_subscribe_notifications(`ptr`: Pointer, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_subscribe_timeline_messages(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`limit`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_telemetry_install_id(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_timeline_messages(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`query`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_marmot_uniffi_fn_method_marmot_unreact_from_message(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`targetMessageId`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_update_group_avatar_url(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,`dim`: RustBuffer.ByValue,`thumbhash`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_update_group_profile(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,`description`: RustBuffer.ByValue, 
    ): Long

    /**
     * disappearingMessageSecs crosses as a plain 64-bit Long rather than a buffer, so every value,
     * zero and negatives included, reaches the native side as the same 64 bits with no encoding
     * step.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_update_message_retention(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`disappearingMessageSecs`: Long, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_upload_media(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`request`: RustBuffer.ByValue, 
    ): Long

    /**
     * Five buffer arguments follow the receiver, and as elsewhere their order, not their names,
     * decides which native parameter each one fills.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_upsert_push_registration(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`platform`: RustBuffer.ByValue,`rawToken`: RustBuffer.ByValue,`serverPubkeyHex`: RustBuffer.ByValue,`relayHint`: RustBuffer.ByValue, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_marmot_user_profile(`ptr`: Pointer,`accountIdHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * insecureLocal is the only non-buffer argument, a Boolean lowered to a Byte.
     */
    fun uniffi_marmot_uniffi_fn_method_marmot_watch_agent_text_stream(`ptr`: Pointer,`accountRef`: RustBuffer.ByValue,`groupIdHex`: RustBuffer.ByValue,`streamIdHex`: RustBuffer.ByValue,`serverCertDer`: RustBuffer.ByValue,`insecureLocal`: Byte, 
    ): Long
    /**
     * Frees a messages subscription once per pointer, including pointers obtained from
     * clone_messagessubscription.
     */
    fun uniffi_marmot_uniffi_fn_free_messagessubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_messagessubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_marmot_uniffi_fn_method_messagessubscription_next(`ptr`: Pointer, 
        ): Long

    fun uniffi_marmot_uniffi_fn_method_messagessubscription_snapshot(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_marmot_uniffi_fn_free_notificationssubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_notificationssubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * The notifications object has only next, with no snapshot method.
     */
    fun uniffi_marmot_uniffi_fn_method_notificationssubscription_next(`ptr`: Pointer, 
        ): Long
    fun uniffi_marmot_uniffi_fn_free_timelinemessagessubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    )

    fun uniffi_marmot_uniffi_fn_clone_timelinemessagessubscription(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_next(`ptr`: Pointer, 
        ): Long

    fun uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_next_update(`ptr`: Pointer, 
        ): Long

    /**
     * count is a plain 32-bit Int, so 50 arrives as 50 with no buffer encoding. Each paginate call
     * returns its own future handle to complete and free.
     */
    fun uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_paginate_backwards(`ptr`: Pointer,`count`: Int, 
    ): Long

    fun uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_paginate_forwards(`ptr`: Pointer,`count`: Int, 
    ): Long

    /**
     * Synchronous read of the timeline object's current state into a caller-owned buffer.
     */
    fun uniffi_marmot_uniffi_fn_method_timelinemessagessubscription_snapshot(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes no arguments and no status structure, so it can be called right after loading, before
     * any buffer or status object is involved.
     */
    fun ffi_marmot_uniffi_uniffi_contract_version(
        
    ): Int
    /**
     * Each checksum function returns the native side's 16-bit checksum of one exported signature.
     * The values these bindings were generated against are not part of them, so loading checks
     * only the contract version above.
     */
    fun uniffi_marmot_uniffi_checksum_constructor_marmot_new(
        
    ): Short
    /**
     * Short is signed 16-bit, so a checksum above 32767 read as unsigned appears negative here.
     * For example, 40000 arrives as -25536.
     */
    fun uniffi_marmot_uniffi_checksum_method_agentstreamsubscription_next(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_agentstreamsubscription_stream_id_hex(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_chatlistsubscription_next(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_chatlistsubscription_next_update(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_chatlistsubscription_snapshot(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_chatssubscription_next(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_chatssubscription_snapshot(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_eventssubscription_next(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_externalaccountsignerffi_nip04_decrypt(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_externalaccountsignerffi_nip04_encrypt(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_externalaccountsignerffi_nip44_decrypt(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_externalaccountsignerffi_nip44_encrypt(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_externalaccountsignerffi_public_key(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_externalaccountsignerffi_sign_event(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_groupstatesubscription_next(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_groupstatesubscription_snapshot(
        
    ): Short
    /**
     * The marmot_ checksums follow the same alphabetical order as the method declarations above,
     * so lining up the two lists shows any method without its checksum symbol.
     */
    fun uniffi_marmot_uniffi_checksum_method_marmot_accept_group_invite(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_account_id_hex(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_account_inbox_relays(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_account_key_packages(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_account_nip65_relays(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_account_relay_lists(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_account_unread_summary(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_audit_log_files(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_audit_log_settings(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_catch_up_accounts(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_chat_list(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_clear_push_registration(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_collect_notifications_after_wake(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_create_group(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_create_identity(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_decline_group_invite(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_delete_account_key_package(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_delete_audit_log_file(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_delete_group_local(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_delete_message(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_demote_admin(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_demote_admin_detailed(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_display_name(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_download_group_blossom_image(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_download_media(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_edit_message(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_export_encrypted_secret_key(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_group_details(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_group_management_state(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_group_members(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_group_mls_state(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_group_push_debug_info(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_initialize_chat_read_state(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_invite_members(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_invite_members_detailed(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_is_stopping(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_leave_group(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_list_accounts(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_list_media(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_login(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_login_external_signer(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_mark_timeline_message_read(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_messages(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_normalize_member_ref(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_notification_settings(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_npub(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_parse_markdown(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_post_audit_log_file(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_post_audit_log_tracker_update(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_promote_admin(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_promote_admin_detailed(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_publish_new_key_package(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_publish_relay_lists(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_publish_user_profile(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_push_registration(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_quarantined_groups(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_react_to_message(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_refresh_profile(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_register_external_signer(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_relay_health(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_relay_telemetry_settings(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_remove_account(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_remove_members(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_remove_members_detailed(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_replace_encrypted_media_blob_endpoints(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_reply_to_message(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_republish_key_package(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_retry_group_convergence(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_retry_hydrate_quarantined_group(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_reveal_nsec(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_secure_delete_expired(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_self_demote_admin(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_self_demote_admin_detailed(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_send_media_attachments(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_send_media_reference(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_send_text(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_account_inbox_relays(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_account_nip65_relays(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_audit_log_settings(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_audit_log_tracker_config(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_group_archived(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_local_notifications_enabled(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_native_push_enabled(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_relay_telemetry_runtime_config(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_set_relay_telemetry_settings(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_shutdown(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_sign_in_account(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_sign_out(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_sign_out_and_wipe(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_start(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_start_agent_text_stream(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_subscribe_chat_list(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_subscribe_chats(
        
    ): Short
    /**
     * A checksum symbol exists for subscribe_events even though that method is synchronous, so
     * checksums cover both call shapes.
     */
    fun uniffi_marmot_uniffi_checksum_method_marmot_subscribe_events(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_subscribe_group_state(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_subscribe_messages(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_subscribe_notifications(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_subscribe_timeline_messages(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_telemetry_install_id(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_timeline_messages(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_unreact_from_message(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_update_group_avatar_url(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_update_group_profile(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_update_message_retention(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_upload_media(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_upsert_push_registration(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_user_profile(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_marmot_watch_agent_text_stream(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_messagessubscription_next(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_messagessubscription_snapshot(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_notificationssubscription_next(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_timelinemessagessubscription_next(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_timelinemessagessubscription_next_update(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_timelinemessagessubscription_paginate_backwards(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_timelinemessagessubscription_paginate_forwards(
        
    ): Short
    fun uniffi_marmot_uniffi_checksum_method_timelinemessagessubscription_snapshot(
        
    ): Short
    /**
     * The only constructor declared here. It is synchronous, takes rootPath and relayUrls as
     * buffers, and returns a new Marmot pointer that the caller owns and must eventually pass to
     * free_marmot. When the status reports failure, the returned pointer is not to be used.
     */
    fun uniffi_marmot_uniffi_fn_constructor_marmot_new(`rootPath`: RustBuffer.ByValue,`relayUrls`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer

    /**
     * The vtable struct is passed the JNA default way for a Structure argument, by reference. If
     * the native side keeps that address, the Kotlin struct must stay reachable for as long as
     * native code may read it.
     */
    fun uniffi_marmot_uniffi_fn_init_callback_vtable_externalaccountsignerffi(`vtable`: UniffiVTableCallbackInterfaceExternalAccountSignerFfi
    ): Unit
    /**
     * Each result kind has four functions: poll, cancel, free and complete. Poll registers
     * callback with callbackData, and native code calls back when the future can make progress.
     * The caller polls again until it is ready, calls complete exactly once to get the value and
     * status, then calls free. All four calls for one handle must use the same suffix, the one
     * matching the native function's result type.
     */
    fun ffi_marmot_uniffi_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    /**
     * Has no status argument, so nothing reports whether cancellation took effect, and the handle
     * must still be passed to free afterwards.
     */
    fun ffi_marmot_uniffi_rust_future_cancel_u8(
        `handle`: Long,
        
    ): Unit

    /**
     * After this call the handle is released and must not be passed to poll, complete or cancel
     * again.
     */
    fun ffi_marmot_uniffi_rust_future_free_u8(
        `handle`: Long,
        
    ): Unit

    /**
     * An unsigned 8-bit result lands in a signed Byte, so 255 arrives as -1. Callers that need the
     * unsigned value mask with 0xFF or use toUByte.
     */
    fun ffi_marmot_uniffi_rust_future_complete_u8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_marmot_uniffi_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_i8(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_i8(
        `handle`: Long,
        
    ): Unit

    /**
     * Same Byte return as the u8 variant, but here the sign is meaningful, so the value is used as
     * it arrives.
     */
    fun ffi_marmot_uniffi_rust_future_complete_i8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_marmot_uniffi_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_u16(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_u16(
        `handle`: Long,
        
    ): Unit

    /**
     * An unsigned 16-bit result lands in a signed Short, so 65535 arrives as -1 and 40000 as
     * -25536.
     */
    fun ffi_marmot_uniffi_rust_future_complete_u16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_marmot_uniffi_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_i16(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_i16(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_complete_i16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_marmot_uniffi_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_u32(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_u32(
        `handle`: Long,
        
    ): Unit

    /**
     * An unsigned 32-bit result lands in a signed Int, so 4294967295 arrives as -1 and needs
     * toUInt to read correctly.
     */
    fun ffi_marmot_uniffi_rust_future_complete_u32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_marmot_uniffi_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_i32(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_i32(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_complete_i32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_marmot_uniffi_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_u64(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_u64(
        `handle`: Long,
        
    ): Unit

    /**
     * An unsigned 64-bit result lands in a signed Long, so values above 9,223,372,036,854,775,807
     * arrive negative and need toULong.
     */
    fun ffi_marmot_uniffi_rust_future_complete_u64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_marmot_uniffi_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_i64(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_i64(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_complete_i64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_marmot_uniffi_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_f32(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_f32(
        `handle`: Long,
        
    ): Unit

    /**
     * Floating-point results come back as Float or Double with no width change, so they need no
     * reinterpretation.
     */
    fun ffi_marmot_uniffi_rust_future_complete_f32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float
    fun ffi_marmot_uniffi_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_f64(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_f64(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_complete_f64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    fun ffi_marmot_uniffi_rust_future_poll_pointer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_pointer(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_pointer(
        `handle`: Long,
        
    ): Unit

    /**
     * An object result comes back as a raw Pointer that the caller owns. It must eventually be
     * released with the free function of whichever object type the native function produces, which
     * this declaration doesn't name.
     */
    fun ffi_marmot_uniffi_rust_future_complete_pointer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun ffi_marmot_uniffi_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_rust_buffer(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_rust_buffer(
        `handle`: Long,
        
    ): Unit

    /**
     * The returned buffer belongs to the caller, who releases it with
     * ffi_marmot_uniffi_rustbuffer_free after reading it.
     */
    fun ffi_marmot_uniffi_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_marmot_uniffi_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        	`callbackData`: Long
    ): Unit

    fun ffi_marmot_uniffi_rust_future_cancel_void(
        `handle`: Long,
        
    ): Unit

    fun ffi_marmot_uniffi_rust_future_free_void(
        `handle`: Long,
        
    ): Unit

    /**
     * Returns nothing, but it still has to be called before free, because it is where a failed
     * future's error reaches uniffi_out_err.
     */
    fun ffi_marmot_uniffi_rust_future_complete_void(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Allocates the buffer on the native side, so it can later be handed to native functions or
     * released with ffi_marmot_uniffi_rustbuffer_free. A failure is reported in the status.
     */
    fun ffi_marmot_uniffi_rustbuffer_alloc(`size`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Builds a RustBuffer from a ForeignBytes struct passed by value, and the caller owns the
     * resulting buffer.
     */
    fun ffi_marmot_uniffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * After this call buf must not be read. Buffers already passed as arguments to other functions
     * here are owned by the native side, so freeing them here as well would release them twice.
     */
    fun ffi_marmot_uniffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * Returns a buffer with room for at least additional more bytes beyond its current length, for
     * example length 10 with additional 20 gives capacity of at least 30. Use the returned value
     * from then on instead of buf.
     */
    fun ffi_marmot_uniffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    
}
