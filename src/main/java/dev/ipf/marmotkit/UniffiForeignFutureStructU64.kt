/*
 * Stores a Long result alongside a call status in a JNA structure whose field order is fixed
 * below.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

/**
 * Renaming a property without updating this list makes JNA fail when it computes the layout.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU64(
    @JvmField
    var returnValue: Long = 0,
    @JvmField
    var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * By-value variant used where native code expects the struct itself.
     */
    class UniffiByValue(
        returnValue: Long = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructU64(returnValue, callStatus), Structure.ByValue
   /**
    * Copies both of other's fields in; the status object becomes shared between the two.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructU64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
