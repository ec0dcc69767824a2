/*
 * Turns a Rust error buffer into an error value of type E.
 */
package dev.ipf.marmotkit

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
