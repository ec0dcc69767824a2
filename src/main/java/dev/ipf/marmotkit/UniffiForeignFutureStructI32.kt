/*
 * Wraps an Int result and a call status in one JNA structure, value field placed first in memory.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI32(
    @JvmField
    var returnValue: Int = 0,
    @JvmField
    var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * Same layout, tagged Structure.ByValue so JNA moves the struct itself across the native
     * boundary.
     */
    class UniffiByValue(
        returnValue: Int = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructI32(returnValue, callStatus), Structure.ByValue
   /**
    * Assigns both of other's fields here; the status object is shared, not cloned field by field.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructI32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
