/*
 * Lets the native library call into a Kotlin signer object that has been registered under a
 * handle. Each nested object fills one slot of a callback table. It finds the Kotlin
 * implementation by looking up the handle in FfiConverterTypeExternalAccountSignerFfi.handleMap.
 * It lifts any RustBuffer arguments to strings, calls the matching method, and lowers the returned
 * string into uniffiOutReturn. A MarmotKitException thrown by the implementation is lowered by
 * FfiConverterTypeMarmotKitError and reported through uniffiCallStatus. The vtable collects all
 * seven slot objects, and register hands that table to the library.
 */
package dev.ipf.marmotkit

object uniffiCallbackInterfaceExternalAccountSignerFfi {
    internal object `publicKey`: UniffiCallbackInterfaceExternalAccountSignerFfiMethod0 {
        /**
         * Takes no input beyond the handle. The second lambda writes to uniffiOutReturn only after
         * the method returns a String, so a thrown MarmotKitException leaves the out buffer unset
         * and goes through the error lambda instead.
         */
        override fun callback(`uniffiHandle`: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) =
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                { FfiConverterTypeExternalAccountSignerFfi.handleMap.get(uniffiHandle).`publicKey`() },
                { v: String ->
                    uniffiOutReturn.setValue(FfiConverterString.lower(v))
                },
                { e: MarmotKitException -> FfiConverterTypeMarmotKitError.lower(e) }
            )
    }
    /**
     * The unsignedEventJson buffer is lifted to a Kotlin String before the call. The signed result
     * comes back as a String and is lowered into the out buffer.
     */
    internal object `signEvent`: UniffiCallbackInterfaceExternalAccountSignerFfiMethod1 {
        override fun callback(`uniffiHandle`: Long,`unsignedEventJson`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) =
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                { FfiConverterTypeExternalAccountSignerFfi.handleMap.get(uniffiHandle).`signEvent`(FfiConverterString.lift(`unsignedEventJson`,)) },
                { v: String ->
                    uniffiOutReturn.setValue(FfiConverterString.lower(v))
                },
                { e: MarmotKitException -> FfiConverterTypeMarmotKitError.lower(e) }
            )
    }
    /**
     * The two lifted strings are passed positionally as publicKey then content. Swapping the lift
     * calls would silently swap the arguments, because both are Strings.
     */
    internal object `nip04Encrypt`: UniffiCallbackInterfaceExternalAccountSignerFfiMethod2 {
        override fun callback(`uniffiHandle`: Long,`publicKey`: RustBuffer.ByValue,`content`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) =
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                { FfiConverterTypeExternalAccountSignerFfi.handleMap.get(uniffiHandle).`nip04Encrypt`(FfiConverterString.lift(`publicKey`,),FfiConverterString.lift(`content`,)) },
                { v: String ->
                    uniffiOutReturn.setValue(FfiConverterString.lower(v))
                },
                { e: MarmotKitException -> FfiConverterTypeMarmotKitError.lower(e) }
            )
    }
    /**
     * Same shape as nip04Encrypt, with the second buffer holding the encrypted content instead of
     * plaintext.
     */
    internal object `nip04Decrypt`: UniffiCallbackInterfaceExternalAccountSignerFfiMethod3 {
        override fun callback(`uniffiHandle`: Long,`publicKey`: RustBuffer.ByValue,`encryptedContent`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) =
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                { FfiConverterTypeExternalAccountSignerFfi.handleMap.get(uniffiHandle).`nip04Decrypt`(FfiConverterString.lift(`publicKey`,),FfiConverterString.lift(`encryptedContent`,)) },
                { v: String ->
                    uniffiOutReturn.setValue(FfiConverterString.lower(v))
                },
                { e: MarmotKitException -> FfiConverterTypeMarmotKitError.lower(e) }
            )
    }
    /**
     * Same shape as nip04Encrypt: the key comes first, then the content to encrypt, and one String
     * result is returned.
     */
    internal object `nip44Encrypt`: UniffiCallbackInterfaceExternalAccountSignerFfiMethod4 {
        override fun callback(`uniffiHandle`: Long,`publicKey`: RustBuffer.ByValue,`content`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) =
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                { FfiConverterTypeExternalAccountSignerFfi.handleMap.get(uniffiHandle).`nip44Encrypt`(FfiConverterString.lift(`publicKey`,),FfiConverterString.lift(`content`,)) },
                { v: String ->
                    uniffiOutReturn.setValue(FfiConverterString.lower(v))
                },
                { e: MarmotKitException -> FfiConverterTypeMarmotKitError.lower(e) }
            )
    }
    /**
     * The second buffer is named payload here. It is lifted and passed as the second argument,
     * after the key.
     */
    internal object `nip44Decrypt`: UniffiCallbackInterfaceExternalAccountSignerFfiMethod5 {
        override fun callback(`uniffiHandle`: Long,`publicKey`: RustBuffer.ByValue,`payload`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) =
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                { FfiConverterTypeExternalAccountSignerFfi.handleMap.get(uniffiHandle).`nip44Decrypt`(FfiConverterString.lift(`publicKey`,),FfiConverterString.lift(`payload`,)) },
                { v: String ->
                    uniffiOutReturn.setValue(FfiConverterString.lower(v))
                },
                { e: MarmotKitException -> FfiConverterTypeMarmotKitError.lower(e) }
            )
    }
    /**
     * This slot has no call status or return value. It only drops the handle's entry from the
     * shared handleMap, and every other slot looks up its object in that same map.
     */
    internal object `uniffiFree`: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeExternalAccountSignerFfi.handleMap.remove(handle)
        }
    }

    /**
     * The constructor arguments are positional, so their order decides which callback fills which
     * slot of the table. The order must line up with the native side's method indices, otherwise
     * calls would reach the wrong method.
     */
    internal var vtable: UniffiVTableCallbackInterfaceExternalAccountSignerFfi.UniffiByValue = UniffiVTableCallbackInterfaceExternalAccountSignerFfi.UniffiByValue(
        `publicKey`,
        `signEvent`,
        `nip04Encrypt`,
        `nip04Decrypt`,
        `nip44Encrypt`,
        `nip44Decrypt`,
        `uniffiFree`,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Passes the vtable field itself, so the table the library receives is the one this object
        // holds.
        lib.uniffi_marmot_uniffi_fn_init_callback_vtable_externalaccountsignerffi(vtable)
    }
}
