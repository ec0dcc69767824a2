package dev.ipf.marmotkit

// Error handler for calls that are not expected to return an error: frees the
// error buffer and reports an InternalException.
internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * Frees the buffer before returning, because no caller will read the error data afterwards.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
