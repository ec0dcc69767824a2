/*
 * Keeps a Long result together with a call status in a JNA structure whose field order fixes its
 * native layout.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI64(
    @JvmField
    var returnValue: Long = 0,
    @JvmField
    var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * By-value form, so JNA hands native code the struct contents instead of a pointer.
     */
    class UniffiByValue(
        returnValue: Long = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructI64(returnValue, callStatus), Structure.ByValue
   /**
    * Takes both values from other; the changed Java fields reach native memory only when JNA
    * writes the struct.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructI64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
