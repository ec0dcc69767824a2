/*
 * Holds a Short result next to a call status as one JNA structure laid out in the annotated order.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

/**
 * These names must match the properties exactly, or JNA rejects the layout at runtime.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI16(
    @JvmField
    var returnValue: Short = 0,
    @JvmField
    var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * By-value variant with the same fields, for native signatures that take or return the struct
     * directly.
     */
    class UniffiByValue(
        returnValue: Short = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructI16(returnValue, callStatus), Structure.ByValue
   /**
    * Overwrites this struct's Java fields from other; JNA copies them to native memory when the
    * struct is written.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructI16) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
