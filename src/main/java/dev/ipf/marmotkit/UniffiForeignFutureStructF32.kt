/*
 * JNA structure holding a Float return value next to a by-value call status. By default these are
 * 0.0f and a freshly constructed status.
 */
package dev.ipf.marmotkit

import com.sun.jna.Structure

/**
 * The field order defines the native layout, so returnValue must precede callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructF32(
    @JvmField internal var returnValue: Float = 0.0f,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Copies both fields. callStatus is assigned by reference, so both structures then point to
     * the same status object.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureStructF32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    /**
     * By-value variant, used where the structure is passed or returned directly instead of through
     * a pointer.
     */
    internal class UniffiByValue(
        returnValue: Float = 0.0f,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructF32(returnValue, callStatus),
        Structure.ByValue
}
