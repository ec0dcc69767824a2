/*
 * Pairs a Double result with a call status in one JNA structure; in native memory the value comes
 * first, then the status.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructF64(
    @JvmField
    var returnValue: Double = 0.0,
    @JvmField
    var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * Subclass marked Structure.ByValue, so JNA passes and returns the whole struct by value, not
     * a pointer to it.
     */
    class UniffiByValue(
        returnValue: Double = 0.0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructF64(returnValue, callStatus), Structure.ByValue
   /**
    * Copies both fields from other; callStatus then refers to the same object as other's.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructF64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
