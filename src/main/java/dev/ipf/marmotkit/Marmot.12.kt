package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

/**
 * The class implements AutoCloseable, so an instance can be used with use { } and closed at the
 * end of the block.
 */
open class Marmot : Disposable, AutoCloseable, MarmotInterface {
    @Throws(MarmotKitException::class)
    override suspend fun signInAccount(accountRef: kotlin.String) : AccountSummaryFfi {
        // The three lambdas after the call poll, complete and free the returned Rust future. All
        // three must use the same result kind as the lift step, here rust_buffer for a record.
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_method_marmot_sign_in_account(
                    thisPtr,
                    FfiConverterString.lower(accountRef),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_marmot_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeAccountSummaryFfi.lift(it) },
            // Error FFI converter
            MarmotKitException.ErrorHandler,
        )
    }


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


    @Throws(MarmotKitException::class)
    override suspend fun start() {
        // start returns nothing, so the void future functions are used and the lift step just
        // yields Unit.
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
     * streamIdHex may be null. It goes through the optional converter, so null stays distinct from
     * an empty string.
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


    @Throws(MarmotKitException::class)
    override suspend fun subscribeChatList(accountRef: kotlin.String, includeArchived: kotlin.Boolean) : ChatListSubscription {
        // A subscription comes back as an object, so the pointer versions of poll, complete and
        // free are used. Pairing them with the rust_buffer versions would read the result with the
        // wrong layout.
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
     * This follows the same sequence as subscribeChatList, but lifts a ChatsSubscription from the
     * returned pointer.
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
     * Unlike the other calls, this one does not suspend. uniffiRustCall runs it on the calling
     * thread, and the native side reports its outcome through _status instead of a future.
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
}
