/*
 * Lays out one nullable callback per ExternalAccountSignerFfi method plus a free callback, in the
 * field order given to JNA, so the table can be handed to native code as a C struct. UniffiByValue
 * is the variant passed by value rather than by pointer, and uniffiSetValue fills one table from
 * another.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

// VTable for the ExternalAccountSignerFfi callback interface
@Structure.FieldOrder("publicKey", "signEvent", "nip04Encrypt", "nip04Decrypt", "nip44Encrypt", "nip44Decrypt", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceExternalAccountSignerFfi(
    @JvmField var publicKey: UniffiCallbackInterfaceExternalAccountSignerFfiMethod0? = null,
    @JvmField var signEvent: UniffiCallbackInterfaceExternalAccountSignerFfiMethod1? = null,
    @JvmField var nip04Encrypt: UniffiCallbackInterfaceExternalAccountSignerFfiMethod2? = null,
    @JvmField var nip04Decrypt: UniffiCallbackInterfaceExternalAccountSignerFfiMethod3? = null,
    @JvmField var nip44Encrypt: UniffiCallbackInterfaceExternalAccountSignerFfiMethod4? = null,
    @JvmField var nip44Decrypt: UniffiCallbackInterfaceExternalAccountSignerFfiMethod5? = null,
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Forwards every argument unchanged to the parent constructor, so a by-value table has the
     * same seven slots in the same order.
     */
    class UniffiByValue(
        publicKey: UniffiCallbackInterfaceExternalAccountSignerFfiMethod0? = null,
        signEvent: UniffiCallbackInterfaceExternalAccountSignerFfiMethod1? = null,
        nip04Encrypt: UniffiCallbackInterfaceExternalAccountSignerFfiMethod2? = null,
        nip04Decrypt: UniffiCallbackInterfaceExternalAccountSignerFfiMethod3? = null,
        nip44Encrypt: UniffiCallbackInterfaceExternalAccountSignerFfiMethod4? = null,
        nip44Decrypt: UniffiCallbackInterfaceExternalAccountSignerFfiMethod5? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceExternalAccountSignerFfi(publicKey,signEvent,nip04Encrypt,nip04Decrypt,nip44Encrypt,nip44Decrypt,uniffiFree,), Structure.ByValue

    /**
     * Copies all seven slots from other; only the callback references are copied, so both tables
     * share the same callback objects, and a null slot in other becomes null here.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceExternalAccountSignerFfi) {
        publicKey = other.publicKey
        signEvent = other.signEvent
        nip04Encrypt = other.nip04Encrypt
        nip04Decrypt = other.nip04Decrypt
        nip44Encrypt = other.nip44Encrypt
        nip44Decrypt = other.nip44Decrypt
        uniffiFree = other.uniffiFree
    }

}
