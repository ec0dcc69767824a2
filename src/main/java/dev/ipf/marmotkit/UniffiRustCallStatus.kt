package dev.ipf.marmotkit

import com.sun.jna.Structure

// Status of a call into Rust: a status code and a buffer holding error data.
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    /**
     * Field order must match the C struct, with code first and then error_buf, since JNA lays the
     * struct out in the declared order.
     */
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    /**
     * Whether the call to Rust succeeded (code 0).
     */
    val isSuccess: Boolean
        get() = code == 0.toByte()

    /**
     * Whether the call to Rust failed (code 1). In this case
     * the error_buf will contain the error data.
     */
    val isError: Boolean
        get() = code == 1.toByte()

    /**
     * Whether the call to Rust panicked (code 2).
     */
    val isPanic: Boolean
        get() = code == 2.toByte()

    /**
     * By-value subclass, for passing the status as a whole C struct rather than by pointer.
     */
    class ByValue : UniffiRustCallStatus(), Structure.ByValue {
    }

    companion object {
        /**
         * Builds a status from parts, with the error buffer taken as given and not copied here.
         */
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): ByValue {
            val callStatus = ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
