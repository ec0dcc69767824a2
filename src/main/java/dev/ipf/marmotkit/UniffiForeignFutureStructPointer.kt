/*
 * Pairs a native Pointer result with a call status in one JNA structure, pointer first in memory.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * The default result is Pointer.NULL, so a struct that is never filled in holds a null pointer.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructPointer(
    @JvmField
    var returnValue: Pointer = Pointer.NULL,
    @JvmField
    var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * By-value variant for native code that takes or returns the struct itself.
     */
    class UniffiByValue(
        returnValue: Pointer = Pointer.NULL,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructPointer(returnValue, callStatus), Structure.ByValue
   /**
    * Copies the pointer and the status reference from other; the memory the pointer refers to is
    * not copied.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructPointer) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
