/*
 * Mirrors a native buffer record as a JNA structure with capacity, length and data pointer, and
 * wraps the library's allocate and free calls through uniffiRustCall; ByValue and ByReference
 * choose how the struct is passed.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The field order sets the memory layout JNA uses, so it must match the native record: capacity,
 * then len, then data.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    internal fun setValue(other: RustBuffer) {
        this.capacity = other.capacity
        this.len = other.len
        this.data = other.data
    }

    /**
     * Returns null when data is null or JNA yields no buffer; otherwise returns a big-endian
     * buffer over len bytes starting at offset 0.
     */
    fun asByteBuffer(): ByteBuffer? {
        this.data?.let {
            val buffer = it.getByteBuffer(0, this.len) ?: return null
            buffer.order(ByteOrder.BIG_ENDIAN)
            return buffer
        }
        return null
    }

    companion object {
        internal fun alloc(size: ULong = 0UL) =
            uniffiRustCall() { status ->
                // The FFI takes the size as a `Long`.
                UniffiLib.INSTANCE.ffi_marmot_uniffi_rustbuffer_alloc(size.toLong(), status).also {
                    // A null data pointer after alloc is treated as failure and raised with the
                    // requested size.
                    if(it.data == null) {
                        throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
                    }
                }
            }

        internal fun create(capacity: ULong, len: ULong, data: Pointer?): ByValue =
            ByValue().also {
                it.capacity = capacity.toLong()
                it.len = len.toLong()
                it.data = data
            }

        internal fun free(buf: ByValue) =
            uniffiRustCall() { status ->
                UniffiLib.INSTANCE.ffi_marmot_uniffi_rustbuffer_free(buf, status)
            }
    }
}
