package dev.ipf.marmotkit

import com.sun.jna.Structure

// A JNA Structure is the C-compatible memory layout for the `#[repr(C)]`
// structs defined in Rust, and its fields are mapped to C types according to
// the C struct packing rules.  From C's perspective, a Structure is a pointer
// to a memory location, and can be extended with advanced C concepts like
// unions and bitfields, but for us it is a solid wrapper around a length of
// packed bytes with specific types, whose declarations can be read like the C.

@Structure.FieldOrder("callStatus")
open class UniffiForeignFutureStructVoid(
    @JvmField var callStatus: UniffiRustCallStatus.ByValue =
        UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * By-value variant, so the struct can be passed or returned as a whole C struct rather than
     * through a pointer.
     */
    class UniffiByValue(
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructVoid(callStatus), Structure.ByValue

    /**
     * Copies the call status into this struct, so a result can be written into memory the caller
     * already owns.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureStructVoid) {
        callStatus = other.callStatus
    }
}
