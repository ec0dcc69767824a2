/*
 * Holds a RustBuffer result followed by a call status, both embedded inline in one JNA structure.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

/**
 * The RustBuffer field is a nested Structure, so its bytes sit inline ahead of the status rather
 * than behind a pointer.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructRustBuffer(
    @JvmField
    var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField
    var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * Tagged Structure.ByValue so JNA transfers the whole struct, buffer included, instead of its
     * address.
     */
    class UniffiByValue(
        returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructRustBuffer(returnValue, callStatus), Structure.ByValue
   /**
    * Takes both fields from other by reference; the buffer is shared with other, not duplicated.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructRustBuffer) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
