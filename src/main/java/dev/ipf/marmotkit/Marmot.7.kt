package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

open class Marmot : MarmotInterface, AutoCloseable, Disposable {

    constructor(
        pointer: Pointer,
        cleanable: UniffiCleaner.Cleanable,
    ) {
        this.pointer = pointer
        this.cleanable = cleanable
    }

    protected val pointer: Pointer
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * This counter starts at 1, not 0. Keep that starting value if you change how calls are
     * counted.
     */
    private val callCounter = AtomicLong(1)

    @Throws(MarmotKitException::class)
    override suspend fun publishNewKeyPackage(accountRef: kotlin.String): kotlin.ULong {
        // The poll, complete and free functions must come from the same family as the result type:
        // u64 here, because the result is lifted into a ULong. Mixing families would read the
        // finished future with the wrong layout.
        return uniffiRustCallAsync(
        callWithPointer {
    // Arguments are lowered in the order the native function declares them, with the object
    // pointer first. Reordering them would pass values into the wrong parameters.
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
     * Both relay lists are lowered as string sequences, and an empty list is still passed through.
     * The void future family is used because nothing is lifted back; the lift function just yields
     * Unit.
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
     * The call returns a UserProfileMetadataFfi lifted from the completed future, so it may differ
     * from the profile that was passed in.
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
     * This call is synchronous rather than suspending. Errors come back through the _status
     * out-parameter and are raised through MarmotKitException.ErrorHandler before any lifting
     * happens. A null result comes from the optional converter.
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
     * The result arrives as a buffer and is lifted into a list, which may be empty.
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

    
}
