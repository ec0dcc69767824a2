/*
 * Converts scalars, byte arrays, nullable values and lists between Kotlin and the native side in
 * two forms. lift and lower map a value to and from its direct FFI type, while read, write and
 * allocationSize handle its encoding inside a ByteBuffer. A writer sizes the buffer from
 * allocationSize first and then writes. A reader must call read in exactly the order the fields
 * were written, since nothing in the encoding marks where a value starts. FfiConverterOptional and
 * FfiConverterSequence wrap any inner converter, so they nest.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

// Built-in scalar converters. Unsigned values cross the FFI as the signed type of the same width
// (bit pattern unchanged); inside a RustBuffer every number is big-endian.

public object FfiConverterUByte : FfiConverter<UByte, Byte> {
    /**
     * The bits are reinterpreted: Byte -1 lifts to 255u, and lower turns 255u back into -1.
     */
    override fun lift(value: Byte): UByte = value.toUByte()

    override fun read(buf: ByteBuffer): UByte = lift(buf.get())

    override fun lower(value: UByte): Byte = value.toByte()

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}

public object FfiConverterUShort : FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort = value.toUShort()

    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())

    override fun lower(value: UShort): Short = value.toShort()

    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}

public object FfiConverterUInt : FfiConverter<UInt, Int> {
    /**
     * A UInt above Int.MAX_VALUE lowers to a negative Int, so 3000000000u becomes -1294967296, and
     * lift restores it.
     */
    override fun lift(value: Int): UInt = value.toUInt()

    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())

    override fun lower(value: UInt): Int = value.toInt()

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}

public object FfiConverterULong : FfiConverter<ULong, Long> {
    /**
     * ULong.MAX_VALUE lowers to -1L and lifts back unchanged.
     */
    override fun lift(value: Long): ULong = value.toULong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun lower(value: ULong): Long = value.toLong()

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}

public object FfiConverterLong : FfiConverter<Long, Long> {
    /**
     * Long is already its own FFI type, so lift and lower pass it through.
     */
    override fun lift(value: Long): Long = value

    override fun read(buf: ByteBuffer): Long = buf.getLong()

    override fun lower(value: Long): Long = value

    override fun allocationSize(value: Long) = 8UL

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}

// A Boolean crosses as one byte: 0 is false, any other value true.
public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * The byte is compared as an Int, so 2 and -1 both lift to true; lower only ever produces 0 or
     * 1.
     */
    override fun lift(value: Byte): Boolean = value.toInt() != 0

    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())

    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

// Bytes are written as a 4-byte length followed by the raw bytes.
public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        // The length is a signed Int. A negative one makes the ByteArray constructor throw, and
        // fewer than len remaining bytes make buf.get throw BufferUnderflowException.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }

    /**
     * A 3-byte array needs 4 + 3 = 7 bytes.
     */
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/**
 * Nullable values: a one-byte tag (0 = null, 1 = present) followed, when present, by the value in
 * the inner converter's encoding.
 */
public open class FfiConverterOptional<T>(
    private val inner: FfiConverter<T, *>,
) : FfiConverterRustBuffer<T?> {
    override fun read(buf: ByteBuffer): T? {
        // Any nonzero tag counts as present; only 0 means null.
        if (buf.get().toInt() == 0) {
            return null
        }
        return inner.read(buf)
    }

    /**
     * A present UInt needs 1 + 4 = 5 bytes, and null needs 1.
     */
    override fun allocationSize(value: T?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + inner.allocationSize(value)
        }
    }

    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

/**
 * Lists: a 4-byte item count followed by the items in order, each in the inner converter's
 * encoding.
 */
public open class FfiConverterSequence<T>(
    private val inner: FfiConverter<T, *>,
) : FfiConverterRustBuffer<List<T>> {
    override fun read(buf: ByteBuffer): List<T> {
        val len = buf.getInt()
        // List fills by index from 0, so items are read from the buffer in the order they were
        // written.
        return List<T>(len) {
            inner.read(buf)
        }
    }

    override fun allocationSize(value: List<T>): ULong {
        val sizeForLength = 4UL
        // An empty list sums to 0 and needs only the 4-byte count; two UInts need 4 + 4 + 4 = 12.
        val sizeForItems = value.map { inner.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            inner.write(it, buf)
        }
    }
}

/**
 * These are shared, stateless singletons for the common nullable scalars, so callers need not
 * build an FfiConverterOptional each time.
 */
public object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)

public object FfiConverterOptionalUInt : FfiConverterOptional<UInt>(FfiConverterUInt)

public object FfiConverterOptionalLong : FfiConverterOptional<Long>(FfiConverterLong)

public object FfiConverterOptionalBoolean : FfiConverterOptional<Boolean>(FfiConverterBoolean)

public object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)
